/*
 * Background thread that, as long as a main looper exists, sleeps for interval and then runs a
 * PollExecutor request, up to three times or until a stop is requested. The summary and details of
 * each poll are joined, split, and written to the debug log piece by piece. The static mode field,
 * read once at the start of run, decides whether polling and logging stop after their first step.
 * requestStop can be called from any thread, since the flag is an AtomicBoolean that is checked
 * both before and after each sleep. An interruption during a sleep ends polling and is logged.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicBoolean;

class PollingThread extends Thread {

    private final PollingMonitor owner;
    /**
     * Bound to the main looper, or null when none exists; run only checks it for null and does
     * nothing when it is null.
     */
    private final Handler handler;
    private final AtomicBoolean stopRequested;
    /**
     * Pause before each poll, passed to Thread.sleep as milliseconds.
     */
    private final int interval;
    /**
     * Four log messages: index 2 at start, 1 after the interval before each poll, 0 on
     * interruption, and 3 at the end.
     */
    private static final String[] messages;

    private PollingThread(PollingMonitor owner, int interval) {
        this.handler = Looper.getMainLooper() != null ? new Handler(Looper.getMainLooper()) : null;
        this.stopRequested = new AtomicBoolean(false);

        this.owner = owner;
        this.interval = interval;
    }

    public void requestStop() {
        this.stopRequested.set(true);
    }

    @Override
    public void run() {
        int mode = Apptimize.mode;
        if(this.handler != null) {
            Logger.logDebugLocal(PollingMonitor.TAG, messages[2]);
            int attempts = 0;

            try {
                // At most three polls; attempts counts only polls actually made.
                while(!this.stopRequested.get() && attempts < 3) {
                    Thread.sleep((long)this.interval);
                    // Checked again after sleeping, so a stop requested during the sleep skips the
                    // poll.
                    if(!this.stopRequested.get()) {
                        ++attempts;
                        Logger.logDebugForced(PollingMonitor.TAG, this.interval + messages[1]);
                        // The PollRequest receives this thread, and the shared
                        // PollingMonitor.config is passed along with it.
                        PollResult result = PollExecutor.execute(new PollRequest(this), PollingMonitor.config);

                        // When mode is non-zero, only the first piece is logged.
                        for(String part : (result.summary + "" + result.details).split("")) {
                            Logger.logDebugForced(PollingMonitor.TAG, part);
                            if(mode != 0) {
                                break;
                            }
                        }

                        // A non-zero mode also ends the polling loop after the first poll.
                        if(mode != 0) {
                            break;
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interruption ends polling, and the end message below is still logged.
                Logger.logDebugLocal(PollingMonitor.TAG, messages[0]);
            }

            Logger.logDebugLocal(PollingMonitor.TAG, messages[3]);
        }
    }

    // Decodes the log messages.
    static {
        // All four messages are built the same way: each character is XOR-ed with a key picked by
        // its position mod 5, and the result is interned.
        String[] output = new String[4];
        int multiple;

        char[] set = "".toCharArray();
        for (int counter = 0; counter < set.length; counter++) {
            switch (counter % 5) {
                case 0: multiple = 1; break;
                case 1: multiple = 113; break;
                case 2: multiple = 30; break;
                case 3: multiple = 50; break;
                default: multiple = 89; break;
            }
            set[counter] = (char) (set[counter] ^ multiple);
        }
        output[0] = new String(set).intern();

        set = "".toCharArray();
        for (int counter = 0; counter < set.length; counter++) {
            switch (counter % 5) {
                case 0: multiple = 1; break;
                case 1: multiple = 113; break;
                case 2: multiple = 30; break;
                case 3: multiple = 50; break;
                default: multiple = 89; break;
            }
            set[counter] = (char) (set[counter] ^ multiple);
        }
        output[1] = new String(set).intern();

        set = "".toCharArray();
        for (int counter = 0; counter < set.length; counter++) {
            switch (counter % 5) {
                case 0: multiple = 1; break;
                case 1: multiple = 113; break;
                case 2: multiple = 30; break;
                case 3: multiple = 50; break;
                default: multiple = 89; break;
            }
            set[counter] = (char) (set[counter] ^ multiple);
        }
        output[2] = new String(set).intern();

        set = "".toCharArray();
        for (int counter = 0; counter < set.length; counter++) {
            switch (counter % 5) {
                case 0: multiple = 1; break;
                case 1: multiple = 113; break;
                case 2: multiple = 30; break;
                case 3: multiple = 50; break;
                default: multiple = 89; break;
            }
            set[counter] = (char) (set[counter] ^ multiple);
        }
        output[3] = new String(set).intern();
        messages = output;
    }

    // The third parameter only distinguishes this constructor from the private one.
    PollingThread(PollingMonitor owner, int interval,  Object unused) {
        // Forwards to the private constructor and drops the third argument.
        this(owner, interval);
    }
    
}
