/*
 * Stand-in for the shimmer placeholder library (no registry serves it): show() puts the loaded
 * layout, in the given colour, where the bound view stood, and the screen's hide() puts the view
 * back.
 */
package com.ethanhua.skeleton;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

public class Skeleton {
    private final View view;
    private int colorRes;
    private int layoutRes;

    private Skeleton(View view) {
        this.view = view;
    }

    public static Skeleton bind(View view) {
        return new Skeleton(view);
    }

    public Skeleton color(int colorRes) {
        this.colorRes = colorRes;
        return this;
    }

    public Skeleton load(int layoutRes) {
        this.layoutRes = layoutRes;
        return this;
    }

    public SkeletonScreen show() {
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent == null) {
            return () -> { };
        }
        View skeleton = LayoutInflater.from(view.getContext()).inflate(layoutRes, parent, false);
        skeleton.setBackgroundColor(ContextCompat.getColor(view.getContext(), colorRes));
        int index = parent.indexOfChild(view);
        parent.removeView(view);
        parent.addView(skeleton, index);
        return () -> {
            parent.removeView(skeleton);
            parent.addView(view, index);
        };
    }
}
