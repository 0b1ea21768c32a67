/*
 * Static helper that returns whether a ViewGroup clips its children; the annotation suppresses the
 * NewApi lint warning for getClipChildren.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.view.ViewGroup;

class ViewGroupUtil {

    @SuppressLint("NewApi")
    public static boolean isClipChildren(ViewGroup viewGroup) {
        return viewGroup.getClipChildren();
    }
    
}
