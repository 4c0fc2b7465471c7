#!/usr/bin/env bash
# Run by Maven in generate-sources. Maven puts no AAR on a class path, so this unpacks the AARs
# that maven-dependency-plugin copied under target/aars: their classes go to target/classes (or
# target/test-classes for the test-only ones), where javac, kotlinc and the tests see them. Then
# Debian's aapt compiles the app's resources with the AARs' into target/resources.ap_ and R
# classes, and Robolectric is told where they are.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar
mkdir -p $t/aar $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() pkgs=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
    name=$(basename "$aar" .aar)
    [ -d $t/aar/$name ] && continue
    dest=$t/classes
    case "$aar" in */test/*) dest=$t/test-classes ;; esac
    unzip -qo "$aar" -d $t/aar/$name
    [ -f $t/aar/$name/classes.jar ] && { unzip -qo $t/aar/$name/classes.jar "*.class" -d $dest || [ $? -eq 11 ]; }
    # aapt can't compile material's resources, and nothing uses them.
    case "$name" in material-*) continue ;; esac
    if [ -n "$(ls -A $t/aar/$name/res 2>/dev/null)" ]; then
        res+=(-S $t/aar/$name/res)
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F $t/resources.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.hlk.l09
PROPS
