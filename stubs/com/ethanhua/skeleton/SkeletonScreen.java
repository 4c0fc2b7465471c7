/*
 * Stand-in for the shimmer placeholder library's screen (no registry serves it): what show()
 * covered, hide() shows again.
 */
package com.ethanhua.skeleton;

public interface SkeletonScreen {
    void hide();
}
