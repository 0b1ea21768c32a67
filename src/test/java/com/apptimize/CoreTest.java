package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class CoreTest {
    private Application app;
    private final List<ActivityManager.RunningAppProcessInfo> processes = new ArrayList<>();

    /** The target of the cross-process calls. */
    public static class Target {
        final BlockingQueue<String> calls = new LinkedBlockingQueue<>();

        public void apply(String value) {
            calls.add(value);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Apptimize.H = null;
        addProcess(android.os.Process.myPid(), app.getPackageName());
    }

    @After
    public void tearDown() {
        Apptimize.H = null;
        Logger.setMonitor(null, false);
        Logger.setMinLevel(ApptimizeOptions.LogLevel.VERBOSE);
    }

    private void addProcess(int pid, String name) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        processes.add(info);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(processes);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void awaitRegistered(ApptimizeCore core) throws InterruptedException {
        for (int i = 0; i < 200 && core.getState() != AppDispatcher.STATE_REGISTERED; i++) {
            Thread.sleep(10);
        }
        assertEquals(AppDispatcher.STATE_REGISTERED, core.getState());
    }

    /** A client in its own process: a core started under the given pid, with a handler bound under "key". */
    private ApptimizeCore client(int pid, Target target) throws Exception {
        addProcess(pid, app.getPackageName() + ":" + pid);
        int own = android.os.Process.myPid();
        ShadowProcess.setPid(pid);
        try {
            ApptimizeCore core = new ApptimizeCore(new EventDispatcher());
            new Experiment(core, "key", target, Target.class.getMethod("apply", String.class));
            core.start(app);
            return core;
        } finally {
            ShadowProcess.setPid(own);
        }
    }

    @Test
    public void setupStartsCoreAsServiceProcess() throws Exception {
        Apptimize.setup(app, "key");
        ApptimizeCore core = Apptimize.H.getDispatcher();
        assertTrue(core.isStarted());
        assertTrue(core.isServiceRunning());
        awaitRegistered(core);
        assertNotNull(PreferenceStore.getInstance());
    }

    @Test
    public void logMonitorGetsForcedLogsAtOrAboveLevel() {
        final List<String> seen = new ArrayList<>();
        ApptimizeOptions options = new ApptimizeOptions();
        options.setLogLevel(ApptimizeOptions.LogLevel.WARNING);
        options.setLogMonitor((level, tag, message, throwable) -> seen.add(level + " " + message));
        Apptimize.setup(app, "key", options);

        Logger.logWarningForced("T", "w");
        Logger.logErrorForcedThrowable("T", "e", new Exception());
        Logger.logInfoForced("T", "i");
        // Not forced: a release build (BuildFlags.icInstrument off) keeps it off the device log and the monitor.
        Logger.logError("T", "plain");
        assertEquals(List.of("WARNING w", "ERROR e"), seen);
    }

    @Test
    public void preferenceValuesReadBackFromNewInstance() throws Exception {
        Apptimize.setup(app, "key");
        PreferenceStore store = PreferenceStore.getInstance();
        Date date = new Date(1234567890123L);
        store.setString(app, "s", "value");
        store.setLong(app, "l", 42L);
        store.setBoolean(app, "b", true);
        store.setDate(app, "d", date);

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
        Field lock = PreferenceStore.class.getDeclaredField("store");
        lock.setAccessible(true);
        lock.set(store, new ContextStoreLock(app, "blocked"));
        assertEquals(7L, store.getLong(app, "l", 7L));
        assertFalse(store.getBoolean(app, "b", false));
    }

    @Test
    public void installIdIsStable() {
        Apptimize.setup(app, "key");
        String first = StorageUtil.loadStoredValue(app, Apptimize.H);
        assertNotNull(first);
        assertEquals(first, StorageUtil.loadStoredValue(app, Apptimize.H));
    }

    @Test
    public void firstRunAndVersionUpdatedAreTrueThenFalse() throws Exception {
        Apptimize.setup(app, "key");
        PreferenceStore.getInstance().clearAll(app);
        setStatic(StorageUtil.class, "firstRun", null);
        setStatic(StorageUtil.class, "versionUpdated", null);
        assertTrue(StorageUtil.isFirstRun(app, Apptimize.H));
        assertTrue(StorageUtil.isVersionUpdated(app, Apptimize.H));

        // The next launch of the same version.
        setStatic(StorageUtil.class, "firstRun", null);
        setStatic(StorageUtil.class, "versionUpdated", null);
        assertFalse(StorageUtil.isFirstRun(app, Apptimize.H));
        assertFalse(StorageUtil.isVersionUpdated(app, Apptimize.H));
    }

    @Test
    public void singleProcessAppHasNoOtherProcessComponents() {
        assertFalse(StorageUtil.hasOtherProcessComponents(app));
    }

    @Test
    public void serviceBindsToTheServiceMessenger() {
        Apptimize.setup(app, "key");
        ApptimizeService service = Robolectric.setupService(ApptimizeService.class);
        IBinder binder = service.onBind(new Intent(app, ApptimizeService.class));
        assertEquals(Apptimize.H.getDispatcher().getMessenger(), new Messenger(binder));
    }

    @Test
    public void callLoggedInOneClientRunsInOthersAndIsReplayedToLateClient() throws Exception {
        Apptimize.setup(app, "key");
        Target a = new Target();
        Target b = new Target();
        ApptimizeCore clientA = client(1001, a);
        ApptimizeCore clientB = client(1002, b);
        awaitRegistered(clientA);
        awaitRegistered(clientB);
        assertFalse(clientA.isServiceRunning());

        new Experiment(clientA, "other", a, Target.class.getMethod("apply", String.class));
        clientA.getHandler("key").send("hello");
        assertEquals("hello", b.calls.poll(5, TimeUnit.SECONDS));
        assertEquals("hello", a.calls.poll(5, TimeUnit.SECONDS));

        Target late = new Target();
        client(1003, late);
        assertEquals("hello", late.calls.poll(5, TimeUnit.SECONDS));
    }

    private static DispatcherListener roleListener(final String name, final BlockingQueue<String> roles) {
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
        ApptimizeCore clientA = client(1001, new Target());
        ApptimizeCore clientB = client(1002, new Target());
        BlockingQueue<String> roles = new LinkedBlockingQueue<>();
        clientA.setListener(roleListener("A", roles));
        clientB.setListener(roleListener("B", roles));

        clientA.onResume();
        assertEquals("A start", roles.poll(5, TimeUnit.SECONDS));
        clientB.onResume();
        assertEquals("B stop", roles.poll(5, TimeUnit.SECONDS));
    }

    @Test
    public void checksumMismatchIsReportedAsSyncError() throws Exception {
        Apptimize.setup(app, "key");
        ApptimizeCore clientA = client(1001, new Target());
        final BlockingQueue<Object> errors = new LinkedBlockingQueue<>();
        EventDispatcher reporter = new EventDispatcher();
        reporter.addSink((type, data) -> {
            if (type == EventType.SYNC_ERROR) {
                errors.add(data);
            }
        });
        Target b = new Target();
        addProcess(1002, "b");
        int own = android.os.Process.myPid();
        ShadowProcess.setPid(1002);
        ApptimizeCore clientB = new ApptimizeCore(reporter);
        new Experiment(clientB, "key", b, Target.class.getMethod("apply", String.class));
        clientB.start(app);
        ShadowProcess.setPid(own);
        awaitRegistered(clientA);

        clientA.logEvent("key", "apply", 42L, new Object[]{"x"});
        assertEquals("x", b.calls.poll(5, TimeUnit.SECONDS));
        assertEquals("key", errors.poll(5, TimeUnit.SECONDS));
    }
}
