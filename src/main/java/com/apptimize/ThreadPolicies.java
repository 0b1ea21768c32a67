package com.apptimize;

import android.os.StrictMode;

/**
 * StrictMode thread policies the SDK switches to around its own disk work.
 */
class ThreadPolicies {
    static StrictMode.ThreadPolicy permissive() {
        // permitAll turns off every check, disk reads and writes and network included.
        return new StrictMode.ThreadPolicy.Builder().permitAll().build();
    }
}
