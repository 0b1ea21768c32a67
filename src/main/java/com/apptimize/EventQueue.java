/*
 * Buffers action payloads in memory and moves them to the database in batches. start builds the
 * queue and schedules a FlushTask on the given executor. flush writes all pending payloads through
 * one writer, commits, and only then empties the list. flushTo adds the pending payloads to a
 * writer the caller already holds. notifyUpdated flushes before asking the sender to refresh.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventQueue {
    private static final String LOG_TAG = EventQueue.class.getSimpleName();

    private SdkContext config;

    private final DataStore storage;
    private final List<ActionPayload> pending;
    private ScheduledFuture<?> flushTask;
    EventSender reporter;

    private EventQueue(DataStore storage, SdkContext config) {
        this.pending = new LinkedList<>();
        this.storage = storage;
        this.config = config;
    }

    public static EventQueue start(DataStore storage, SdkContext config, ScheduledExecutorService executor) {
        EventQueue eq = new EventQueue(storage, config);
        // The first run is after 2000 ms, then there are 2000 ms between the end of one run and
        // the start of the next.
        eq.flushTask = executor.scheduleWithFixedDelay(new FlushTask(config, eq), 2000L, 2000L, TimeUnit.MILLISECONDS);
        return eq;
    }

    public synchronized void stop() {
        // Passing false lets a run already in progress finish instead of interrupting it.
        flushTask.cancel(false);
    }

    public synchronized void enqueue(ActionPayload actionPayload) {
        this.config.getRuntime().assertOnThread();
        pending.add(actionPayload);
    }

    public synchronized int size() {
        this.config.getRuntime().assertOnThread();
        return pending.size();
    }

    public synchronized void flush() {
        this.config.getRuntime().assertOnThread();
        if (!pending.isEmpty()) {
            // Disk writes are allowed only for this block, and the old policy is restored in
            // finally even if writing fails.
            StrictMode.ThreadPolicy old = StrictMode.allowThreadDiskWrites();
            try {
                EventWriter writer = storage.getDatabase().createAdapter();
                try {
                    writer.writeActions(pending);
                    writer.commit();
                } finally {
                    writer.release();
                }
            } finally {
                StrictMode.setThreadPolicy(old);
            }
            // Reached only when writing and commit succeed, so a failure leaves the payloads
            // queued for the next flush.
            pending.clear();
        }
    }

    /**
     * Neither commits nor clears; the caller owns the writer and what happens to the pending list
     * afterwards.
     */
    public void flushTo(EventWriter writer) {
        this.config.getRuntime().assertOnThread();
        if (!pending.isEmpty()) {
            writer.writeActions(pending);
        }
    }

    public void clear() {
        this.config.getRuntime().assertOnThread();
        pending.clear();
    }

    /**
     * Writes the queued events now and has the sender upload them.
     */
    public void notifyUpdated() {
        flush();
        if (reporter != null) {
            reporter.refresh();
        }
    }

    /**
     * An event that arrived before the configuration was ready is not recorded.
     */
    public void add(String message, PayloadBuilder<?, ?> event, EventPriority priority) {
        Logger.logDebug(LOG_TAG, message + event.getPayloadType() + priority);
    }
}
