/*
 * Loads the last stored root from its file at construction, then serves and replaces it under the
 * object's lock. setRoot writes the new root straight to the file and marks the cache fresh; clear
 * drops it from memory only, leaving the file until the next flush.
 */
package com.apptimize;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Holds one ExperimentRoot and keeps it in a file, so that it outlives the process.
 */
class ExperimentCache {
    private static final String LOG_TAG = ExperimentCache.class.getSimpleName();

    private final File file;
    private ExperimentRoot root;
    /**
     * True only after setRoot; a root loaded from the file at construction is not fresh.
     */
    private boolean fresh;

    ExperimentCache(File file, SdkContext state) {
        this.file = file;
        this.root = read(file, state);
    }

    synchronized ExperimentRoot getRoot() {
        return root;
    }

    synchronized void setRoot(ExperimentRoot root) {
        this.root = root;
        this.fresh = true;
        flush();
    }

    synchronized void clear() {
        this.root = null;
        this.fresh = false;
    }

    synchronized boolean isFresh() {
        return fresh;
    }

    /**
     * A null root deletes the file, so a flush after clear removes the stored copy; write errors
     * are only logged.
     */
    synchronized void flush() {
        if (root == null) {
            file.delete();
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                out.write(root.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Logger.logWarning(LOG_TAG, file.getName() + ": " + e);
        }
    }

    /**
     * A missing file, an I/O error or unparsable JSON all give null, the last two with a warning.
     * Reading stops early at end of stream, so a file that shrank is parsed from the bytes
     * actually read.
     */
    private static ExperimentRoot read(File file, SdkContext state) {
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int n = 0;
                while (n < data.length) {
                    int r = in.read(data, n, data.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                return ExperimentRoot.fromJson(new JSONObject(new String(data, 0, n, StandardCharsets.UTF_8)), state);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            Logger.logWarning(LOG_TAG, file.getName() + ": " + e);
            return null;
        }
    }
}
