package com.apptimize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's example: starts the SDK on the Robolectric application and prints what started.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "example-app-key");
        ApptimizeCore core = Apptimize.H.getDispatcher();
        for (int i = 0; i < 100 && core.getState() != AppDispatcher.STATE_REGISTERED; i++) {
            Thread.sleep(10);
        }
        System.out.println("core started: " + core.isStarted()
                + ", hosts the sync service: " + core.isServiceRunning()
                + ", sync state: " + core.getState());
    }
}
