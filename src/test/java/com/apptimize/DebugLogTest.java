package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    static ApptimizeOptions setup(Apptimize.LogMonitor monitor) {
        Properties properties = new Properties();
        properties.setProperty("pairing", "false");
        ApptimizeOptions options = new ApptimizeOptions();
        options.setLogMonitor(monitor);
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key", options, properties);
        return options;
    }

    @After
    public void tearDown() {
        EventLogger.close();
        EventLogger.resetCounter();
        BuildFlags.eventLoggerEnabled = false;
        BuildFlags.icInstrument = false;
        Config.trackMethods = false;
        TraceLogger.instance = null;
        Apptimize.H = null;
        Apptimize.tracker = null;
        Apptimize.configStore = null;
        Apptimize.integrations.clear();
    }

    @Test
    public void withTheDebugLogOnTheHeartbeatReachesItsSnapshot() throws Exception {
        BuildFlags.eventLoggerEnabled = true;
        setup(null);
        assertTrue(EventLogger.active);
        for (int i = 0; i < 60 && EventLogger.counter < 3; i++) {
            Thread.sleep(100);
        }
        assertTrue(EventLogger.counter >= 3);
    }

    @Test
    public void withTheDebugLogOffNoHeartbeatCounts() throws Exception {
        setup(null);
        Thread.sleep(1500);
        assertEquals(0L, EventLogger.counter);
    }

    @Test
    public void tracingIsOpenedFromSetupOnlyWhenOn() {
        setup(null);
        assertNull(TraceLogger.instance);
        Apptimize.H = null;
        Config.trackMethods = true;
        setup(null);
        assertNotNull(TraceLogger.instance);
        TraceLogger.instance.logStart(new SessionStartTask(Apptimize.tracker));
        TraceLogger.instance.endCall();
        TraceLogger.endSection("done");
    }

    @Test
    public void theMirrorFindsNoLibraryLogsOnceAndTheEventStillReachesTheStore() throws Exception {
        BuildFlags.icInstrument = true;
        final List<String> mirrorLogs = new ArrayList<String>();
        setup((level, tag, message, throwable) -> {
            if (ReflectiveEventTracker.class.getSimpleName().equals(tag)) {
                mirrorLogs.add(message);
            }
        });
        EventsTest.configReady();
        Apptimize.track("a");
        Apptimize.track("b", 1.0);
        assertEquals(1, mirrorLogs.size());
        assertFalse(Apptimize.integrations.get(0).isAvailable());
        assertEquals(2, EventsTest.stored().size());
    }
}
