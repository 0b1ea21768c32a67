/*
 * Checks the rollout decision and the method hook layer. RolloutManager.initialize receives an
 * override, a server state, a device id and a StateCheck, and the tests read back the state it
 * settles on. MethodHooks.invokeHooked is called directly with a receiver, the Method, the
 * original return value and the arguments. This drives listeners and overrides without any hook
 * library in place. Config.override, the bypass and the ready flag are static and shared across
 * tests, so they are restored in tearDown or in finally blocks.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HooksTest {

    static class Recorder extends HookListener {
        /**
         * Collects the arguments of every call it hears, in order.
         */
        final List<Object> args = new ArrayList<>();

        @Override
        public void onInvoke(Method method, Object receiver, Object[] callArgs) {
            args.addAll(Arrays.asList(callArgs));
        }
    }

    /**
     * A StateCheck with fixed answers, so each rollout case picks its own readiness and
     * enablement.
     */
    static StateCheck check(final boolean ready, final boolean enabled) {
        return new StateCheck() {
            @Override
            public boolean isEnabled() {
                return enabled;
            }

            @Override
            public boolean isReady() {
                return ready;
            }
        };
    }

    // A device id whose bucket (its low 28 bits as a share of all) is the given fraction
    static String deviceInBucket(double fraction) {
        // Example: 0.1 × 0x0fffffff = 26843545.5, which the cast truncates to 26843545 =
        // 0x1999999. That gives "00000000-0000-0000-0000-000001999999".
        return new UUID(0L, (long) (fraction * 0x0fffffffL)).toString();
    }

    @Before
    public void setUp() {
        Apptimize.H = null;
        Apptimize.setup(RuntimeEnvironment.getApplication(), "key");
    }

    @After
    public void tearDown() {
        // Puts back the shared static state that single tests change.
        Config.override = RolloutState.UNSET;
        MethodHooks.disableBypass();
    }

    @Test
    public void setupDecidesRolloutStateFromTheDeviceBucket() {
        // no server data yet and the SDK enabled: the install id's bucket puts the device in the rollout
        assertTrue(RolloutManager.isActive());
    }

    @Test
    public void rolloutStateFollowsOverrideThenServerThenBucket() {
        android.content.Context ctx = RuntimeEnvironment.getApplication();
        // The PAUSED override wins even for a device in bucket 0.9.
        Config.override = RolloutState.PAUSED;
        RolloutManager.initialize(ctx, RolloutState.UNSET, deviceInBucket(0.9), check(true, true));
        assertTrue(RolloutManager.isPaused());

        Config.override = RolloutState.UNSET;
        // Ready and enabled, bucket 0.1 gives ACTIVE. Ready but not enabled gives DEFAULT.
        RolloutManager.initialize(ctx, RolloutState.UNSET, deviceInBucket(0.1), check(true, true));
        assertEquals(RolloutState.ACTIVE.getValue(), RolloutManager.getStateValue());
        RolloutManager.initialize(ctx, RolloutState.UNSET, deviceInBucket(0.1), check(true, false));
        assertEquals(RolloutState.DEFAULT.getValue(), RolloutManager.getStateValue());

        // Not ready: enabled with bucket 0.1 gives running and with bucket 0.9 gives ACTIVE. Not
        // enabled gives paused for 0.1 and DEFAULT for 0.9.
        RolloutManager.initialize(ctx, RolloutState.UNSET, deviceInBucket(0.1), check(false, true));
        assertTrue(RolloutManager.isRunning());
        RolloutManager.initialize(ctx, RolloutState.UNSET, deviceInBucket(0.9), check(false, true));
        assertEquals(RolloutState.ACTIVE.getValue(), RolloutManager.getStateValue());
        RolloutManager.initialize(ctx, RolloutState.UNSET, deviceInBucket(0.1), check(false, false));
        assertTrue(RolloutManager.isPaused());
        RolloutManager.initialize(ctx, RolloutState.UNSET, deviceInBucket(0.9), check(false, false));
        assertEquals(RolloutState.DEFAULT.getValue(), RolloutManager.getStateValue());
        // A server state of INACTIVE is kept whatever the bucket.
        RolloutManager.initialize(ctx, RolloutState.INACTIVE, deviceInBucket(0.1), check(false, true));
        assertEquals(RolloutState.INACTIVE.getValue(), RolloutManager.getStateValue());
    }

    @Test
    public void hooksUnsupportedAndSdkRunsOn() {
        // setup's MethodHooks.start found no hook library and left the (blank) label of why
        assertNotNull(MethodHooks.getPendingTag());
        // The hook layer is inactive and cannot hook, yet setup still set Apptimize.flags, so the
        // SDK keeps running.
        assertFalse(MethodHooks.isActive());
        assertFalse(MethodHooks.canHook());
        assertFalse(MethodHooks.isHookingActive());
        assertNotNull(Apptimize.flags);
    }

    @Test
    public void readyHooksAreUsableOnlyUnsuspendedAndAllowed() {
        // Forces the ready flag, which setup left false, and restores it in the finally block.
        ReflectionHelpers.setStaticField(MethodHooks.class, "ready", true);
        try {
            assertTrue(MethodHooks.canHook());
            // Suspending blocks hooking. resume lifts that, and withdrawing permission blocks it
            // again.
            MethodHooks.suspend();
            assertFalse(MethodHooks.canHook());
            MethodHooks.resume();
            MethodHooks.setAllowed(false);
            assertFalse(MethodHooks.canHook());
        } finally {
            // Restored so later tests find hooks allowed.
            MethodHooks.setAllowed(true);
            ReflectionHelpers.setStaticField(MethodHooks.class, "ready", false);
        }
    }

    @Test
    public void belowAndroid12SetupReportsHooksUnsupportedToTheTracker() {
        // the hooks report, the one event setup reports on such a host, reaches the tracker; that drops, with a
        // log, what comes before the server's data (never stored here: its file name is blank)
        BuildFlags.icInstrument = true;
        final List<String> dropped = new ArrayList<>();
        ApptimizeOptions options = new ApptimizeOptions();
        // Catches only the messages logged under EventQueue's tag, which is where the dropped
        // event is reported.
        options.setLogMonitor((level, tag, message, throwable) -> {
            if (EventQueue.class.getSimpleName().equals(tag)) {
                dropped.add(message);
            }
        });
        int sdk = Build.VERSION.SDK_INT;
        // Pretends the host runs API 29, below Android 12, so setup takes that path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.Q);
        try {
            Apptimize.H = null;
            Apptimize.setup(RuntimeEnvironment.getApplication(), "key", options);
            // Waits for the worker so the report has reached the tracker before the log is
            // checked.
            Apptimize.H.getRuntime().runAndWait(() -> { });
        } finally {
            // Restores the real SDK level, the build flag and the logger, since all three are
            // static.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
            BuildFlags.icInstrument = false;
            Logger.setMonitor(null, false);
        }
        // Exactly one drop is logged, and its message is the payload type followed by the
        // priority.
        assertEquals(Arrays.asList(PayloadTypes.EVENT + "" + EventPriority.NORMAL), dropped);
    }

    @Test
    public void hookedCallReachesListenerUntilRemoved() throws Exception {
        Method m = String.class.getMethod("concat", String.class);
        Recorder recorder = new Recorder();
        // The listener is registered for String.concat.
        MethodHooks.addListener(m, recorder, 1, false);

        // The original return value "ab" comes back unchanged, and the listener sees the argument
        // "b".
        assertEquals("ab", MethodHooks.invokeHooked("a", m, "ab", "b"));
        assertEquals(Arrays.<Object>asList("b"), recorder.args);

        MethodHooks.removeListener(m, recorder);
        // After removal, a hooked call no longer reaches the recorder.
        MethodHooks.invokeHooked("a", m, "ac", "c");
        assertEquals(Arrays.<Object>asList("b"), recorder.args);
    }

    @Test
    public void overrideDecidesTheReturnValue() throws Exception {
        Method m = String.class.getMethod("trim");
        MethodHooks.registerOverride(m, new MethodOverride() {
            @Override
            public Object apply(Method method, Object target, Object returnValue) {
                return target + "!";
            }
        });
        // The override gets the receiver " x " and turns " x " + "!" into the result in place of
        // the original "x".
        assertEquals(" x !", MethodHooks.invokeHooked(" x ", m, "x"));
    }

    @Test
    public void failingListenerKeepsTheOriginalValue() throws Exception {
        Method m = String.class.getMethod("toUpperCase");
        HookListener failing = new HookListener() {
            @Override
            public void onInvoke(Method method, Object receiver, Object[] args) {
                throw new IllegalStateException("boom");
            }
        };
        MethodHooks.addListener(m, failing, 0, false);
        // The exception is caught and the original "X" is returned.
        assertEquals("X", MethodHooks.invokeHooked("x", m, "X"));
        // Dispatch is marked finished even though the listener threw.
        assertFalse(MethodHooks.isDispatching());
        MethodHooks.removeListener(m, failing);
    }

    @Test
    public void bypassSkipsViewCalls() throws Exception {
        Method m = View.class.getMethod("getId");
        Recorder recorder = new Recorder();
        MethodHooks.addListener(m, recorder, 0, false);
        View view = new View(RuntimeEnvironment.getApplication());

        // With the bypass on, a call whose receiver is a View skips the listeners.
        MethodHooks.enableBypass();
        MethodHooks.invokeHooked(view, m, 7, "skipped");
        assertTrue(recorder.args.isEmpty());

        MethodHooks.disableBypass();
        // With the bypass off, the same call reaches the recorder.
        MethodHooks.invokeHooked(view, m, 7, "seen");
        assertEquals(Arrays.<Object>asList("seen"), recorder.args);
        MethodHooks.removeListener(m, recorder);
    }
}
