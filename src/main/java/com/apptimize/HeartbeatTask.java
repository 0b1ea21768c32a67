/*
 * Timer task that logs EventLogger's counter and active state on every run. When logging is
 * enabled at build time and EventLogger is active, it also increments the counter and sends a
 * snapshot once the counter reaches 2. It reads and writes EventLogger's static fields directly,
 * so it shares that state with any other code that touches them. Its three log prefixes are built
 * by the static initializer.
 */
package com.apptimize;

import android.util.Log;

import java.util.TimerTask;

final class HeartbeatTask extends TimerTask {
    /**
     * Log prefixes: index 2 opens the heartbeat line, index 1 comes before the active flag, and
     * index 0 comes before the counter after a snapshot.
     */
    private static final String[] logTags;

    @Override
    public void run() {
        Log.i(EventLogger.logTag, logTags[2] + EventLogger.counter + logTags[1] + EventLogger.active);
        // Both the build flag and the active flag must hold; otherwise the run only logs.
        if(BuildFlags.eventLoggerEnabled && EventLogger.active) {
            ++EventLogger.counter;
            // Example: a counter starting at 0 becomes 1 on one run and 2 on the next, and that
            // second run sends the snapshot. Later runs raise it to 3 and beyond, so this branch
            // does not fire again unless the counter is lowered elsewhere.
            if(EventLogger.counter == 2L) {
                EventLogger.sendSnapshot();
                // Sets the counter to 2 after sendSnapshot, so the logged value is 2 whatever
                // sendSnapshot did to it.
                EventLogger.counter = 2L;
                Log.i(EventLogger.logTag, logTags[0] + EventLogger.counter);
            }
        }

    }

    // Decodes the log messages.
    static {
        // All three prefixes are built the same way: each character is XOR-ed with a key picked by
        // its position mod 5, and the result is interned.
        String[] parts = new String[3];
        char[] chars = "".toCharArray();

        for(int index = 0; index < chars.length; index++) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 51;
            }

            chars[index] = (char)(chars[index] ^ key);
        }

        parts[0] = (new String(chars)).intern();
        chars = "".toCharArray();

        for(int index = 0; index < chars.length; index++) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 51;
            }

            chars[index] = (char)(chars[index] ^ key);
        }

        parts[1] = (new String(chars)).intern();
        chars = "".toCharArray();

        for(int index = 0; index < chars.length; index++) {
            int key;
            switch(index % 5) {
                case 0:
                    key = 17;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 114;
                    break;
                case 3:
                    key = 17;
                    break;
                default:
                    key = 51;
            }

            chars[index] = (char)(chars[index] ^ key);
        }

        parts[2] = (new String(chars)).intern();
        logTags = parts;
    }
}
