/*
 * A Runnable that sets a clip as the primary clip on the context's clipboard service, or logs the
 * label when that service is unavailable.
 */
package com.apptimize;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts a clip on the system clipboard.
 */
final class ClipDataTask implements Runnable {
    private static final String LOG_TAG = ClipDataTask.class.getSimpleName();

    final Context context;
    final ClipData clip;
    final String label;

    ClipDataTask(Context context, ClipData clip, String label) {
        this.context = context;
        this.clip = clip;
        this.label = label;
    }

    @Override
    public void run() {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // getSystemService can return null. In that case the clip is dropped and only the label is
        // logged as a warning.
        if (clipboard == null) {
            Logger.logWarning(LOG_TAG, label);
            return;
        }
        clipboard.setPrimaryClip(clip);
    }
}
