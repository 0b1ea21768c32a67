/*
 * Instances built for the same lock file share one ReentrantLock, which the first such instance
 * creates and registers in a static map. lock takes that thread lock and, only on a thread's
 * outermost hold, opens the file and takes an exclusive channel lock on it. unlock gives up the
 * file lock and its file only when that outermost hold ends. Nested holds just add to or subtract
 * from the thread lock's count.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

/**
 * A lock shared by all processes of the app: a file lock in the app's files directory, held by one
 * thread of this process at a time (re-entrant).
 */
class ContextStoreLock extends StoreLock {
    /**
     * Keyed by the lock file's path. The first instance for a path stays in the map, and its
     * ReentrantLock is handed to every later instance.
     */
    private static final Map<String, ContextStoreLock> holders = new HashMap<String, ContextStoreLock>();

    private final File file;
    private final ReentrantLock threadLock;
    private RandomAccessFile channelFile;
    private FileLock fileLock;

    ContextStoreLock(Context context, String name) {
        file = new File(context.getFilesDir(), name + ".lock");
        synchronized (holders) {
            ContextStoreLock first = holders.get(file.getPath());
            if (first == null) {
                holders.put(file.getPath(), this);
                threadLock = new ReentrantLock();
            } else {
                threadLock = first.threadLock;
            }
        }
    }

    @Override
    void lock() throws IOException {
        // The thread lock comes first, so only one thread in this process tries to open the file.
        // Example: lock then lock gives a hold count of 2, and the second call returns here.
        // unlock at count 2 only decrements, and unlock at count 1 releases the file.
        threadLock.lock();
        if (threadLock.getHoldCount() > 1) {
            return;
        }
        try {
            // Creates the files directory if needed, so RandomAccessFile can create the lock file.
            file.getParentFile().mkdirs();
            channelFile = new RandomAccessFile(file, "rw");
            fileLock = channelFile.getChannel().lock();
        } catch (IOException | RuntimeException e) {
            // A failed open is undone: any partial state is closed and the thread lock hold is
            // dropped. A RuntimeException is wrapped, so callers see only IOException.
            release();
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        }
    }

    @Override
    void unlock() throws IOException {
        // An unlock from a thread that holds nothing does nothing.
        if (!threadLock.isHeldByCurrentThread()) {
            return;
        }
        if (threadLock.getHoldCount() > 1) {
            threadLock.unlock();
            return;
        }
        release();
    }

    private void release() throws IOException {
        try {
            if (fileLock != null) {
                fileLock.release();
            }
            if (channelFile != null) {
                channelFile.close();
            }
        } finally {
            fileLock = null;
            channelFile = null;
            threadLock.unlock();
        }
    }
}
