package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Opens and creates snapshot files in the app's files directory.
 */
public class FileStore {
    public static final String TAG = FileStore.class.getSimpleName();

    /**
     * Gets the app's files directory, allowing the disk read under StrictMode.
     */
    public static File getStorageDir(Context context) {
        final StrictMode.ThreadPolicy priorPolicy = StrictMode.allowThreadDiskReads();
        try {
            return context.getFilesDir();
        } finally {
            StrictMode.setThreadPolicy(priorPolicy);
        }
    }

    /**
     * Gets a handle to a file of the given name that may (or may not) exist.
     */
    public static File getStorageFile(Context context, String name) {
        return new File(getStorageDir(context), name);
    }

    /**
     * Opens the file with the given name on the runtime and returns the
     * snapshot it produced, which may be null.
     */
    public static ConfigFile open(Context context, SdkContext state, String filename) {
        return openInternal(context, state, filename, false);
    }

    /**
     * Like {@link #open}, but asks the open task to create the file.
     */
    static public ConfigFile create(Context context, SdkContext state, String filename) {
        return openInternal(context, state, filename, true);
    }

    private static ConfigFile openInternal(Context context, SdkContext state, String filename, boolean create) {
        final AtomicReference<ConfigFile> sref = new AtomicReference<ConfigFile>(null);
        final StrictMode.ThreadPolicy priorPolicy = StrictMode.allowThreadDiskWrites();
        try {
            state.getRuntime().runAndWait(new OpenConfigTask(context, filename, sref, create));
        } finally {
            StrictMode.setThreadPolicy(priorPolicy);
        }
        return sref.get();
    }
}
