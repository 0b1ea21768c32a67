package com.apptimize;

import android.widget.AdapterView;
import android.view.ViewGroup;

/**
 * Static helpers only; the private constructor blocks instances.
 */
final class ViewUtils {
    private ViewUtils() {
    }

    /**
     * True for groups whose children stand for adapter positions rather than fixed slots.
     */
    static boolean isSupported(ViewGroup group) {
        return group instanceof AdapterView;
    }
}
