/*
 * Hosts the devices fragment and keeps a named list of device addresses, stored as JSON in shared
 * preferences under the key "deviceList". It also relays USB-attach intents and gallery image
 * picks to other parts of the app. getDeviceList loads that JSON into sharedDeviceBeanList, and
 * the add-device dialog reloads it before appending one entry and writing the whole list back. A
 * caller registers an ActivityResultCallback before calling gallery; onActivityResult then reads
 * the picked image and passes it to that callback as a hex string. Permissions are checked at the
 * end of onCreate under request code 200, and onRequestPermissionsResult answers that code with a
 * toast.
 */
package com.hoho.android.usbserial.examples;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hoho.android.usbserial.examples.base.BaseApplication;
import com.hoho.android.usbserial.examples.base.Constant;
import com.hoho.android.usbserial.examples.bean.EventBean;
import com.hoho.android.usbserial.examples.bean.SharedDeviceBean;
import com.hoho.android.usbserial.examples.callback.ActivityResultCallback;
import com.hoho.android.usbserial.examples.util.DataUtil;
import com.hoho.android.usbserial.examples.view.AudioRecorderButton;
import com.hoho.android.usbserial.examples.view.DoubleEditTextDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kotlin.io.ByteStreamsKt;

import org.greenrobot.eventbus.EventBus;

public class MainActivity extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener {
    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * Starts empty and is replaced as a whole by getDeviceList whenever a non-empty stored value
     * exists; entries are never removed here.
     */
    List<SharedDeviceBean> sharedDeviceBeanList = new ArrayList<>();
    private String str = "";
    private Date date;
    private File appDir;
    private Uri uriForCamera;
    Gson gson;
    TextView titleText;
    AudioRecorderButton button;
    ImageView addDeviceImage;
    Bitmap photo;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    private static final int PHOTO_FROM_CAMERA = 2001;

    /**
     * Request code that onActivityResult matches to recognise a reply from the picker launched by
     * gallery.
     */
    private static final int PHOTO_FROM_GALLERY = 1001;

    /**
     * Single slot: a later registration replaces the earlier one, and while it is null a picked
     * image is dropped.
     */
    ActivityResultCallback callback;

    /**
     * Starts empty; checkPermission fills it with a list chosen by the SDK level before it is
     * used.
     */
    private String[] PERMISSIONS_STORAGE = {
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Asks the system for dark status bar icons, to suit a light title bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_main);
        // Must be created before getDeviceList, which uses gson to parse the stored list.
        gson = new Gson();
        getDeviceList();
        titleText = findViewById(R.id.title_text);
        addDeviceImage = findViewById(R.id.add_device_image);
        addDeviceImage.setOnClickListener(v->{

            new DoubleEditTextDialog(this, new DoubleEditTextDialog.PeriodListener() {
                @Override
                public void refreshListener(String name, String address) {
                    // Addresses shorter than 8 characters, or containing non-hex characters, are
                    // dropped with no message to the user.
                    if(address.length() < 8){
                        return;
                    }
                    if(!Constant.Companion.isHexadecimal(address)){
                        return;
                    }
                    // Format the hex address as byte pairs separated by ':' after the first three bytes
                    StringBuilder stringBuilder = new StringBuilder();
                    // Takes two characters per step and adds a colon after each of the first three
                    // pairs. For example, "0A1B2C3D" becomes "0A:1B:2C:3D" and "0A1B2C3D4E"
                    // becomes "0A:1B:2C:3D4E". With an odd length, the last character is left out,
                    // because length/2 rounds down.
                    for(int i = 0;i < address.length()/2;i++){
                        stringBuilder.append(address.substring(i * 2,(i + 1) * 2));
                        if(i < 3){
                            stringBuilder.append(":");
                        }
                    }
                    // Reloads first so the list matches what is currently stored before the new
                    // entry is appended and the whole list is rewritten. Nothing checks for
                    // duplicates, so the same address can be added twice.
                    getDeviceList();
                    sharedDeviceBeanList.add(new SharedDeviceBean(stringBuilder.toString(),name));
                    String deviceListJson = gson.toJson(sharedDeviceBeanList);
                    BaseApplication.getInstance().saveValueBySharedPreferences("deviceList",deviceListJson);
                    // The success notice is posted as an EventBean with the toast message type
                    // instead of being shown directly.
                    EventBus.getDefault().post(new EventBean(getString(R.string.tianjia_chenggong), Constant.Companion.getMESSAGE_TYPE_TOAST()));
                    Log.e(TAG, "addDeviceImage: " + deviceListJson);
                }
            }).show();
        });

        // The fragment manager restores fragments on recreation, so the devices fragment is added
        // only on a fresh start to avoid a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment, new DevicesFragment(), "devices").commit();
        } else {
            onBackStackChanged();
        }
        // Runs on every onCreate, including after recreation, so missing permissions are asked for
        // again.
        checkPermission();
    }

    /**
     * An empty stored value leaves the current list unchanged. The TypeToken carries the generic
     * element type so Gson builds SharedDeviceBean objects.
     */
    public void getDeviceList(){
        String deviceList = BaseApplication.getInstance().getValueBySharedPreferences("deviceList");
        Log.e(TAG, "getDeviceListMain: " + deviceList);
        if(!"".equals(deviceList)){
            Type type = new TypeToken<List<SharedDeviceBean>>(){}.getType();
            sharedDeviceBeanList = gson.fromJson(deviceList,type);
        }
    }

    public void setAddDeviceVisible(boolean visible){
        if(visible){
            addDeviceImage.setVisibility(View.VISIBLE);
        }else {
            // GONE also removes the icon's space from the layout, unlike INVISIBLE.
            addDeviceImage.setVisibility(View.GONE);
        }
    }

    public void setTitleText(String titleText){
        this.titleText.setText(titleText);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    @Override
    public void onBackStackChanged() {
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only USB-attach intents post the detection notice; every intent is still passed to the
        // superclass.
        if(UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
            EventBus.getDefault().post(new EventBean(getString(R.string.usb_device_detected), Constant.Companion.getMESSAGE_TYPE_TOAST()));
        super.onNewIntent(intent);
    }


    @Override
    protected void onResume() {
        super.onResume();
    }

    private void checkPermission(){
        // Below API 33, the legacy storage permissions are used; from 33 on, they are replaced by
        // the per-media READ_MEDIA permissions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            PERMISSIONS_STORAGE = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
            };

            // As soon as one permission is found missing, all four are requested together,
            // including any already granted, and the loop stops.
            for (String arrStr : PERMISSIONS_STORAGE){
                int nRet = ContextCompat.checkSelfPermission(this,arrStr);
                if (nRet != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,PERMISSIONS_STORAGE,200);
                    return;
                }
            }
        }else {
            PERMISSIONS_STORAGE = new String[]{
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_MEDIA_AUDIO,
                    Manifest.permission.READ_MEDIA_VIDEO,
                    Manifest.permission.READ_MEDIA_IMAGES,
                    Manifest.permission.RECORD_AUDIO,
            };

            // On API 33 and above, only the missing permissions are collected and requested.
            List<String> requestPermissionList = new ArrayList<String>();

            for (String arrStr : PERMISSIONS_STORAGE){
                int nRet = ContextCompat.checkSelfPermission(this,arrStr);
                Log.i(TAG,"checkSelfPermission nRet=" + nRet);
                if (nRet != PackageManager.PERMISSION_GRANTED) {
                    requestPermissionList.add(arrStr);
                }
            }
            // When everything is already granted, no request is made, so no toast follows.
            if(requestPermissionList.size() > 0){
                Log.e(TAG, "进行权限申请..." );
                ActivityCompat.requestPermissions(this, requestPermissionList.toArray(new String[requestPermissionList.size()]), 200);

            }
        }

    }

    /**
     * Opens any app that can supply an image; the reply arrives in onActivityResult under
     * PHOTO_FROM_GALLERY.
     */
    public void gallery () {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(intent, PHOTO_FROM_GALLERY);
    }

    public void setActivityResultCallback(ActivityResultCallback callback){
        this.callback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick or a reply without data is ignored silently.
        if (requestCode == PHOTO_FROM_GALLERY && resultCode == Activity.RESULT_OK && null != data) {
            Uri selectedImage = data.getData();
            if(callback != null){
                if (selectedImage != null) {
                    try {
                        InputStream inputStream = getContentResolver().openInputStream(selectedImage);
                        if(inputStream == null) {
                            return;
                        }
                        // The image is read to the end of the stream, then passed to the callback
                        // as a hex string.
                        byte buffer[] = ByteStreamsKt.readBytes(inputStream);
                        inputStream.close();
                        Log.e(TAG, "onActivityResult图片大小: " + buffer.length);
                        callback.imageCallback(DataUtil.bytesToHexString(buffer));
                    } catch (IOException e) {
                        // An image that can't be opened or read is not sent.
                        Log.e(TAG, "onActivityResult: " + e.getMessage());
                    }
                }
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Starts true, so an empty grantResults array, as from an interrupted request, still shows
        // the success toast.
        boolean permissionGranted = true;
        switch (requestCode) {
            // Matches the code used by both requestPermissions calls in checkPermission.
            case 200:
                for (int grantResult : grantResults) {
                    // A single denial is enough to report refusal, so checking stops at the first
                    // one.
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        permissionGranted = false;
                        break;
                    }
                }
                if (permissionGranted) {
                    Toast.makeText(this,getText(R.string.shouquan_chenggong),Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this,getText(R.string.shouquan_jujue),Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
