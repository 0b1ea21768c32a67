/*
 * Tests how the core starts, how logs reach the monitor, how preferences persist or fall back to
 * defaults, install and launch flags, and cross-process messaging. Processes are simulated in one
 * JVM: a host SyncMessenger plays the service, and clients are started under faked pids through
 * ShadowProcess. Apptimize.H is cleared before and after each test, and tearDown restores the
 * static log settings and flags that tests change.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private Application app;

    /** The target of the cross-process calls. */
    public static class Target {
        /**
         * A blocking queue, so tests can wait with a timeout for calls that arrive on other
         * threads.
         */
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        public void apply(String value) {
            calls.add(value);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Apptimize.H = null;
    }

    @After
    public void tearDown() {
        Apptimize.H = null;
        // Static flags outlive a test, so the values tests change are put back here.
        BuildFlags.icInstrument = false;
        Logger.setMonitor(null, false);
        Logger.setMinLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    /**
     * Used to clear private statics such as singletons and cached flags, so the next call computes
     * them again.
     */
    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void awaitRegistered(ApptimizeCore core) throws InterruptedException {
        // Polls at most 200 times at 10 ms, about 2 s, then asserts, so a client that never
        // registers fails with a clear message.
        for (int i = 0; i < 200 && core.getState() != AppDispatcher.STATE_REGISTERED; i++) {
            Thread.sleep(10);
        }
        assertEquals(AppDispatcher.STATE_REGISTERED, core.getState());
    }

    /** The service process: its SyncMessenger is the one the clients reach. */
    private SyncMessenger host() {
        // The host core and the messenger each get their own EventDispatcher.
        return new SyncMessenger(new ApptimizeCore(new EventDispatcher()), app, new EventDispatcher(), 1000, true);
    }

    /** A client in its own process: a core started under the given pid, with a handler bound under "key". */
    private ApptimizeCore client(int pid, Target target) throws Exception {
        int own = android.os.Process.myPid();
        // The pid is switched only while the core is built and started, so it registers under that
        // pid. The finally block restores the real pid even if start throws.
        ShadowProcess.setPid(pid);
        try {
            ApptimizeCore core = new ApptimizeCore(new EventDispatcher());
            // Binds the target's apply method to the core under "key". The test later reaches this
            // binding through getHandler("key").
            new Experiment(core, "key", target, Target.class.getMethod("apply", String.class));
            core.start(app);
            return core;
        } finally {
            ShadowProcess.setPid(own);
        }
    }

    @Test
    public void setupStartsCore() throws Exception {
        Apptimize.setup(app, "key");
        ApptimizeCore core = Apptimize.H.getDispatcher();
        assertTrue(core.isStarted());
        // The activity service's name is blank, so the process name stays unknown and no process hosts the sync.
        assertFalse(core.isServiceRunning());
        assertNull(core.getMessenger());
        assertNotNull(PreferenceStore.getInstance());
    }

    @Test
    public void logMonitorGetsForcedLogsAtOrAboveLevel() {
        final List<String> seen = new ArrayList<>();
        ApptimizeOptions options = new ApptimizeOptions();
        options.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        options.setLogMonitor((level, tag, message, throwable) -> {
            // Only these messages are kept, so other SDK logs do not disturb the assertion.
            if (message.length() == 1 || message.equals("plain")) {
                seen.add(level + " " + message);
            }
        });
        Apptimize.setup(app, "key", options);

        Logger.logWarningForced("T", "w");
        Logger.logErrorForcedThrowable("T", "e", new Exception());
        // Info is below the WARNING level that was set, so it does not reach the monitor even
        // though it is forced.
        Logger.logInfoForced("T", "i");
        // Not forced: a release build (BuildFlags.icInstrument off) keeps it off the device log and the monitor.
        Logger.logError("T", "plain");
        // Messages arrive in call order, and only the two at or above WARNING are seen.
        assertEquals(List.of("WARNING w", "ERROR e"), seen);
    }

    @Test
    public void preferenceValuesReadBackFromNewInstance() throws Exception {
        Apptimize.setup(app, "key");
        PreferenceStore store = PreferenceStore.getInstance();
        // A fixed number of milliseconds, so Date equality is exact.
        Date date = new Date(1234567890123L);
        store.setString(app, "s", "value");
        store.setLong(app, "l", 42L);
        store.setBoolean(app, "b", true);
        store.setDate(app, "d", date);

        // Dropping the singleton makes init build a new store that reads the same saved data.
        setStatic(PreferenceStore.class, "instance", null);
        PreferenceStore.init(Apptimize.H);
        PreferenceStore fresh = PreferenceStore.getInstance();
        fresh.setup(app);
        assertTrue(fresh != store);
        assertEquals("value", fresh.getString(app, "s", null));
        assertEquals(42L, fresh.getLong(app, "l", 0L));
        assertTrue(fresh.getBoolean(app, "b", false));
        assertEquals(date, fresh.getDate(app, "d", null));

        fresh.clearAll(app);
        // After clearAll each key is absent, so the default passed in comes back.
        assertEquals("none", fresh.getString(app, "s", "none"));
        assertEquals(7L, fresh.getLong(app, "l", 7L));
    }

    @Test
    public void preferenceStoreGivesDefaultsWhenLockFails() throws Exception {
        Apptimize.setup(app, "key");
        PreferenceStore store = PreferenceStore.getInstance();
        store.setLong(app, "l", 42L);
        // A lock file that can't be opened: every access fails and gives the default.
        new java.io.File(app.getFilesDir(), "blocked.lock").mkdirs();
        // The private lock field is replaced with one named after the directory made above, so
        // each access fails.
        Field lock = PreferenceStore.class.getDeclaredField("store");
        lock.setAccessible(true);
        lock.set(store, new ContextStoreLock(app, "blocked"));
        assertEquals(7L, store.getLong(app, "l", 7L));
        // The boolean was never set, so its default comes back too.
        assertFalse(store.getBoolean(app, "b", false));
    }

    @Test
    public void installIdIsStable() {
        Apptimize.setup(app, "key");
        String first = StorageUtil.loadStoredValue(app, Apptimize.H);
        assertNotNull(first);
        // A second read gives the stored value rather than a new one.
        assertEquals(first, StorageUtil.loadStoredValue(app, Apptimize.H));
    }

    @Test
    public void firstRunAndVersionUpdatedAreTrueThenFalse() throws Exception {
        Apptimize.setup(app, "key");
        // Stored preferences and the cached results are cleared, so this call behaves like a first
        // launch.
        PreferenceStore.getInstance().clearAll(app);
        setStatic(StorageUtil.class, "firstRun", null);
        setStatic(StorageUtil.class, "versionUpdated", null);
        assertTrue(StorageUtil.isFirstRun(app, Apptimize.H));
        assertTrue(StorageUtil.isVersionUpdated(app, Apptimize.H));

        // The next launch of the same version.
        setStatic(StorageUtil.class, "firstRun", null);
        setStatic(StorageUtil.class, "versionUpdated", null);
        // Only the caches were reset and the preferences written by the first calls remain, so
        // both flags are now false.
        assertFalse(StorageUtil.isFirstRun(app, Apptimize.H));
        assertFalse(StorageUtil.isVersionUpdated(app, Apptimize.H));
    }

    @Test
    public void singleProcessAppHasNoOtherProcessComponents() {
        assertFalse(StorageUtil.hasOtherProcessComponents(app));
    }

    @Test
    public void callLoggedInClientIsKeptByTheServiceButArrivesWithoutItsFields() throws Exception {
        Apptimize.setup(app, "key");
        // a relayed call a client can't read is logged by the client with the pid it finds (0)
        BuildFlags.icInstrument = true;
        final AtomicInteger deliveries = new AtomicInteger();
        // Counts AppDispatcher log messages equal to "0", one for each delivery a client could not
        // read.
        Logger.setMonitor((level, tag, message, throwable) -> {
            if (AppDispatcher.class.getSimpleName().equals(tag) && "0".equals(message)) {
                deliveries.incrementAndGet();
            }
        }, false);
        SyncMessenger service = host();
        Target a = new Target();
        Target b = new Target();
        ApptimizeCore clientA = client(1001, a);
        ApptimizeCore clientB = client(1002, b);
        awaitRegistered(clientA);
        awaitRegistered(clientB);

        clientA.getHandler("key").send("hello");
        // The service's private sticky map is read by reflection to see that it kept the call.
        Field sticky = SyncMessenger.class.getDeclaredField("stickyMessages");
        sticky.setAccessible(true);
        Map<?, ?> kept = (Map<?, ?>) sticky.get(service);
        // Waits up to about 2 s for the call to reach the service.
        for (int i = 0; i < 200 && kept.isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertEquals(1, kept.size());
        // The message keys are blank, so the call's fields overwrite each other: no client, not even one that
        // registers late and gets the call replayed, finds its key, and none applies it.
        Target late = new Target();
        awaitRegistered(client(1003, late));
        // Gives the late client up to 1 s to apply the replayed call.
        assertNull(late.calls.poll(1, TimeUnit.SECONDS));
        // The early clients are polled without waiting, since the late client's wait already
        // passed.
        assertNull(a.calls.poll());
        assertNull(b.calls.poll());
        // the service found no client alive when the call came: only the late one got it, replayed
        assertEquals(1, deliveries.get());
    }

    /**
     * Records each start and stop with the process name, so a test can check which process got
     * which role and in what order.
     */
    static DispatcherListener roleListener(final String name, final BlockingQueue<String> roles) {
        return new DispatcherListener() {
            @Override
            public void start() {
                roles.add(name + " start");
            }

            @Override
            public void stop() {
                roles.add(name + " stop");
            }
        };
    }

    @Test
    public void onlyOneProcessGetsTheActiveRole() throws Exception {
        Apptimize.setup(app, "key");
        host();
        ApptimizeCore clientA = client(1001, new Target());
        ApptimizeCore clientB = client(1002, new Target());
        BlockingQueue<String> roles = new LinkedBlockingQueue<>();
        clientA.setListener(roleListener("A", roles));
        clientB.setListener(roleListener("B", roles));

        // A resumes first and is given the active role.
        clientA.onResume();
        assertEquals("A start", roles.poll(5, TimeUnit.SECONDS));
        clientB.onResume();
        // When B resumes, B is told to stop, so the role stays with A.
        assertEquals("B stop", roles.poll(5, TimeUnit.SECONDS));
    }
}
