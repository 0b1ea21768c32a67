/*
 * Tests the debug tooling started by setup: the debug event logger's heartbeat, method tracing,
 * the PollingMonitor watchdog and the reflective event tracker's log output. The setup helper
 * passes pairing off in its properties, along with an optional log monitor. tearDown closes the
 * logger and resets every static a test may set, so the next setup starts from defaults.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DebugLogTest {

    static ApptimizeOptions setup(Apptimize.LogMonitor monitor) {
        Properties properties = new Properties();
        // Pairing is switched off through the properties given to setup.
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
        // Waits up to 60 times 100 ms, about 6 s, for three beats.
        for (int i = 0; i < 60 && EventLogger.counter < 3; i++) {
            Thread.sleep(100);
        }
        assertTrue(EventLogger.counter >= 3);
        // the second beat sent the snapshot (its blank line), then kept the count at 2
        List<String> lines = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(EventLogger.logTag)) {
            lines.add(item.msg);
        }
        // "2" is logged exactly once, and the entry just before it is the snapshot line.
        assertEquals(1, Collections.frequency(lines, "2"));
        assertEquals(lines.indexOf("2") - 1, lines.indexOf(""));
    }

    @Test
    public void withTheDebugLogOffNoHeartbeatCounts() throws Exception {
        setup(null);
        // Waits 1.5 s, enough for several beats if the logger were running.
        Thread.sleep(1500);
        assertEquals(0L, EventLogger.counter);
    }

    @Test
    public void tracingIsOpenedFromSetupOnlyWhenOn() throws Exception {
        setup(null);
        assertNull(TraceLogger.instance);
        // Clearing H lets the second setup run in full, this time with tracing on.
        Apptimize.H = null;
        Config.trackMethods = true;
        setup(null);
        assertNotNull(TraceLogger.instance);

        // a hooked call is traced: one level deep while it runs, closed after it
        Field field = TraceLogger.class.getDeclaredField("threadStates");
        // The private per-thread state map is read by reflection so the listener can see the
        // current depth.
        field.setAccessible(true);
        final Map<?, ?> states = (Map<?, ?>) field.get(TraceLogger.instance);
        final List<Integer> depths = new ArrayList<Integer>();
        Method trim = String.class.getMethod("trim");
        MethodHooks.addListener(trim, new HookListener() {
            @Override
            public void onInvoke(Method method, Object receiver, Object[] args) {
                depths.add(((ThreadState) states.get(Thread.currentThread().getId())).depth);
            }
        }, 0, false);
        MethodHooks.invokeHooked(" x ", trim, "x");
        assertEquals(Arrays.asList(1), depths);
        // After the call returns, the depth drops back to 0.
        assertEquals(0, ((ThreadState) states.get(Thread.currentThread().getId())).depth);
    }

    @Test
    public void theWatchdogLogsTheHeldMainThreadsStackUntilStopped() throws Exception {
        final StringBuffer logged = new StringBuffer();
        // DEBUG level lets the watchdog's logs reach the monitor.
        Logger.setMinLevel(ApptimizeOptions.LogLevel.DEBUG);
        Logger.setMonitor((level, tag, message, throwable) -> logged.append(message), false);
        PollingMonitor watchdog = new PollingMonitor();
        watchdog.start(300);
        // The test thread sleeps in this loop, so the stack that gets logged includes this test
        // method. It waits up to 250 times 20 ms.
        for (int i = 0; i < 250 && logged.length() == 0; i++) {
            Thread.sleep(20);
        }
        watchdog.stop();
        // The 200 ms lets a log already in progress finish before the snapshot is taken.
        Thread.sleep(200);
        String seen = logged.toString();
        assertTrue(seen.contains("theWatchdogLogsTheHeldMainThreadsStackUntilStopped"));
        Thread.sleep(700);
        // Nothing more is logged in the next 700 ms, so stop holds.
        assertEquals(seen, logged.toString());
        // tearDown does not clear the monitor, so it is cleared here.
        Logger.setMonitor(null, false);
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
        // Two track calls produce a single mirror log.
        assertEquals(1, mirrorLogs.size());
        assertFalse(Apptimize.integrations.get(0).isAvailable());
        // Both events are still stored, even though the integration is unavailable.
        assertEquals(2, EventsTest.stored().size());
    }
}
