/*
 * Reads the whole named storage file as UTF-8 text, along with its modification time, and
 * publishes both as a ConfigFile through the shared reference. If the file is absent and not
 * created, or an IOException occurs, nothing is set, and the caller sees whatever the reference
 * held before.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads a stored config file on the SDK's worker; creates it (empty) first when asked to.
 */
class OpenConfigTask implements Runnable {
    private static final String LOG_TAG = OpenConfigTask.class.getSimpleName();

    private final Context context;
    private final String filename;
    private final AtomicReference<ConfigFile> result;
    private final boolean create;

    OpenConfigTask(Context context, String filename, AtomicReference<ConfigFile> result, boolean create) {
        this.context = context;
        this.filename = filename;
        this.result = result;
        this.create = create;
    }

    @Override
    public void run() {
        File file = FileStore.getStorageFile(context, filename);
        try {
            // Short-circuiting means createNewFile runs only when the file is missing and create
            // is set. If createNewFile returns false, the task returns without reading.
            if (!file.exists() && (!create || !file.createNewFile())) {
                return;
            }
            InputStream in = new FileInputStream(file);
            try {
                // The buffer is sized from the file length at this moment. The loop repeats
                // because one read may return fewer bytes than asked; it stops early at end of
                // stream, and only the bytes actually read are decoded. Example: a 10-byte file
                // read as 6 bytes, then 4, fills the buffer in two rounds.
                byte[] bytes = new byte[(int) file.length()];
                int read = 0;
                while (read < bytes.length) {
                    int n = in.read(bytes, read, bytes.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
                result.set(new ConfigFile(new Date(file.lastModified()),
                        new String(bytes, 0, read, StandardCharsets.UTF_8)));
            } finally {
                // Closing in finally releases the stream even when decoding or publishing throws.
                in.close();
            }
        } catch (IOException e) {
            Logger.logWarningThrowable(LOG_TAG, filename, e);
        }
    }
}
