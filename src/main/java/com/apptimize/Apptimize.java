/*
 * Public static facade of the SDK. setup builds the components once, wiring the context, config
 * manager, event queue and tracker, config store, device pairing, editor session and activity
 * tracker into static fields, and assigns H last. The early return on a non-null H therefore makes
 * repeated setup calls do nothing. The getters delegate to one-shot helper objects and return
 * their run result, falling back to the caller's default where they check for null. The setters do
 * nothing until setup has created configStore, and record does nothing until tracker exists.
 */
package com.apptimize;

import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The SDK's public entry point. An app calls {@link #setup(Context, String)} once, at start.
 */
public class Apptimize {
    private static final String LOG_TAG = Apptimize.class.getSimpleName();
    // while setup runs, the main thread's stack is logged each time it is held this long (ms)
    static final int SETUP_WATCH_INTERVAL = 5000;

    static int flowFlag = 0;
    static int loopFlag = 0;
    static int mode = 0;

    /**
     * Set only as the last step of setup, so a non-null value means setup finished.
     */
    static SdkContext H;
    static ConfigManager configManager;
    static ListenerHolder listenerHolder;
    static Flags flags;
    static ConfigStore configStore;
    static EventTracker tracker;
    /**
     * Analytics libraries that every tracked event is mirrored to; setup adds one reflective
     * tracker.
     */
    static final List<AnalyticsTracker> integrations = new ArrayList<AnalyticsTracker>();
    static ActivityTracker activityTracker;
    static DevicePairing pairing;
    static EditorSession session;
    static final Provider coreProvider = ProviderFactory.create();

    private static String appKey;
    private static ApptimizeOptions options;

    public enum UnenrollmentReason {
        EXPERIMENT_WINNER_SELECTED,
        EXPERIMENT_STOPPED,
        VARIANT_CHANGED,
        OTHER
    }

    public interface LogMonitor {
        void log(ApptimizeOptions.LogLevel level, String tag, String message, Throwable throwable);
    }

    public interface OnExperimentRunListener {
        void onExperimentRun(Long variantId, String variantName, boolean firstRun);
    }

    public interface OnTestRunListener {
        void onTestRun(ApptimizeTestInfo testInfo, boolean firstRun);
    }

    public interface OnTestEnrollmentChangedListener {
        void onEnrolledInTest(ApptimizeTestInfo testInfo);

        void onUnenrolledInTest(ApptimizeTestInfo testInfo, UnenrollmentReason reason);
    }

    public enum ApptimizeMetadataStateFlags {
        AVAILABLE,
        UP_TO_DATE
    }

    public static void setup(Context context, String appKey) {
        setup(context, appKey, new ApptimizeOptions());
    }

    public static void setup(Context context, String appKey, ApptimizeOptions options) {
        setup(context, appKey, options, null);
    }

    /**
     * As {@link #setup(Context, String, ApptimizeOptions)}; the properties may set "pairing" and "developerMode"
     * (true/false) and "serverUrl", the server for device pairing and the editor channel.
     */
    public static synchronized void setup(Context context, String appKey, ApptimizeOptions options, Properties properties) {
        // Second and later calls return here, and because the method is synchronized, concurrent
        // calls cannot both get past this check.
        if (H != null) {
            return;
        }
        // The watchdog is stopped on both exits, the failed core creation and the normal end.
        PollingMonitor watchdog = new PollingMonitor();
        watchdog.start(SETUP_WATCH_INTERVAL);
        Context appContext = context.getApplicationContext();
        // Logging is configured first, so setup's own messages use the caller's level and monitor.
        Logger.setMinLevel(options.getLogLevel());
        Logger.setMonitor(options.getLogMonitor(), false);
        SdkContext sdk = new CoreFactory().run();
        // If the core cannot be created, setup stops before storing anything, so H stays null and
        // a later call can try again.
        if (sdk == null) {
            watchdog.stop();
            return;
        }
        Apptimize.appKey = appKey;
        Apptimize.options = options;
        PreferenceStore.getInstance().setup(appContext);
        // The cast requires the application context to be an Application.
        sdk.getDispatcher().start((Application) appContext);
        DeviceIdentity.init(StorageUtil.loadStoredValue(appContext, sdk));
        configManager = new ConfigManager(appContext, sdk, StorageUtil.hasOtherProcessComponents(appContext),
                sdk.getDispatcher().isServiceRunning());
        // ManagerCreateTask runs on this thread rather than being submitted to an executor, and
        // the holder is read right after.
        AtomicReference<ListenerHolder> holder = new AtomicReference<ListenerHolder>();
        new ManagerCreateTask(appContext, context, new DefaultStoreLock(), holder).run();
        listenerHolder = holder.get();
        flags = new Flags(listenerHolder, sdk, configManager);
        sdk.setAppInfo(new AppInfo(appContext));
        sdk.setConfig(configManager);
        ScheduledExecutorService uploads = Executors.newSingleThreadScheduledExecutor();
        // The cast assumes ThreadPools.executor is a ThreadPoolExecutor.
        DataStore dataStore = StorageHelper.getInstance(appContext, Environment.PRIMARY, (ThreadPoolExecutor) ThreadPools.executor);
        EventQueue eventQueue = EventQueue.start(dataStore, sdk, uploads);
        tracker = new EventTracker(new SdkCore(sdk, sdk.getRuntime(), eventQueue, dataStore, DeviceIdentity.getDeviceId()));
        // The sender needs the tracker, so it is attached to the queue only after the tracker
        // exists.
        eventQueue.reporter = new EventSender(dataStore, tracker, sdk.getSettings());
        // Reports are sent every 60 seconds on the single upload thread, the first one 60 seconds
        // after setup.
        uploads.scheduleWithFixedDelay(new ReportSendTask(eventQueue, sdk), 60L, 60L, TimeUnit.SECONDS);
        sdk.setEventRecorder(new EventRecorder(dataStore, sdk));
        // Events the core reporter emits are recorded through record, the same path that track
        // uses.
        sdk.getReporter().addSink(Apptimize::record);
        tracker.flushNow();
        // RolloutManager starts in the UNSET state, with the stored value loaded again from
        // storage.
        RolloutManager.initialize(appContext, RolloutState.UNSET, StorageUtil.loadStoredValue(appContext, sdk), configManager);
        MethodHooks.markInitialized();
        MethodHooks.start(appContext, sdk, false, appKey, null);
        integrations.add(new ReflectiveEventTracker());
        ImageLoader imageLoader = new ImageLoader(appContext, ThreadPools.executor, new RequestConfig(sdk.getDispatcher()), sdk);
        List<LifecycleCallbacks> configChecks = new ArrayList<LifecycleCallbacks>();
        configChecks.add(imageLoader);
        configStore = new ConfigStore(appContext, sdk, appKey, StorageUtil.loadStoredValue(appContext, sdk),
                sdk.getEventRecorder(), configChecks);
        // The listener keeps the tracker's active ids current for later snapshots, and the check
        // below seeds them from a snapshot that is already loaded.
        configStore.addListener(snapshot -> tracker.onSetUpdated(snapshot.getActiveIds()));
        if (configStore.getConfigSnapshot() != null) {
            tracker.onSetUpdated(configStore.getConfigSnapshot().getActiveIds());
        }
        sdk.getSettings().setServerUrl(PropertyUtils.getServerUrl(properties));
        pairing = new DevicePairing(appContext, sdk, appKey, appContext.getPackageName(), appKey,
                new SessionStore(PropertyUtils.getServerUrl(properties)), options, properties);
        pairing.attachCallback(flags);
        // An editor session exists only when pairing is enabled; otherwise session stays null, and
        // the lifecycle listener and activity tracker receive null.
        if (pairing.isEnabled()) {
            session = new EditorSession(appKey, configStore.getUserId(), Build.MODEL, appKey, new SocketRequestSender(), configStore,
                    sdk, false, false, false);
            pairing.setStateListener(session);
            session.registerWith(flags);
            pairing.notifyStateListener();
        }
        // flags.resolve gets a lifecycle listener built from the dispatcher, the recorder, the
        // image loader and the possibly null session.
        flags.resolve(new CoreLifecycleListener(sdk.getDispatcher(), sdk.getEventRecorder(), imageLoader, session));
        activityTracker = new ActivityTracker(appContext.getClassLoader(), listenerHolder, session, sdk, configStore,
                new ActionQueue(), imageLoader, options.isExplicitEnablingRequired());
        EventLogger.init(sdk, appContext, configStore, activityTracker);
        EventLogger.enable();
        if (Config.trackMethods) {
            TraceLogger.instance = TraceLogger.getInstance(appContext);
        }
        // H is assigned only after all the steps above, so the other static methods that check H
        // see a finished setup.
        H = sdk;
        watchdog.stop();
    }

    public static Map<Long, Map<String, Object>> getExperimentMap(ApptimizeOptions options) {
        return new ExperimentMapGetter(options).run();
    }

    public static boolean isFeatureFlagOn(String name, ApptimizeOptions options) {
        // Boolean.TRUE.equals makes a null result count as off.
        return Boolean.TRUE.equals(new FeatureEnabledCheck(name, options).run());
    }

    public static String getString(String defaultValue, String name, ApptimizeOptions options) {
        String value = new StringVarValueGetter(defaultValue, name, options).run();
        // A null result from the helper falls back to the default, while any non-null value is
        // returned even if it is empty.
        return value != null ? value : defaultValue;
    }

    public static Object getValue(Object defaultValue, ApptimizeVar var, ApptimizeOptions options) {
        Object value = new ObjectVarGetter(defaultValue, var, options).run();
        return value != null ? value : defaultValue;
    }

    public static ApptimizeVar getVar(ApptimizeVar var) {
        return (ApptimizeVar) new VarGetter(var).run();
    }

    public static String getUserId() {
        return new StringGetter().run();
    }

    public static String getInstallId() {
        return new StringFetcher().run();
    }

    public static Map<String, ApptimizeTestInfo> getTestInfo(ApptimizeOptions options) {
        return new TestInfoProvider(options).run();
    }

    public static Map<String, ApptimizeInstantUpdateOrWinnerInfo> getInstantUpdateOrWinnerInfo(ApptimizeOptions options) {
        return new InstantUpdatesProvider(options).run();
    }

    public static Object getUserAttribute(String name) {
        return new AttributeValueFetcher(name).run();
    }

    public static void runTest(ApptimizeTest test, String testName, ApptimizeOptions options) {
        // The helper returns the error rather than throwing it, and the error is rethrown here on
        // the caller's thread.
        RuntimeException error = new TestErrorGetter(test, testName, options).run();
        if (error != null) {
            throw error;
        }
    }

    public static EnumSet<ApptimizeMetadataStateFlags> getMetadataState() {
        return new MetadataStateFlagsReader().run();
    }

    public static void setUserId(String userId) {
        // Calls made before setup are dropped silently, not stored for later.
        if (configStore != null) {
            configStore.setUserId(userId);
        }
    }

    public static void setUserAttribute(String name, Object value) {
        if (configStore != null) {
            configStore.setUserAttribute(name, value);
            // Besides storing the attribute, an ATTRIBUTE_CHANGE event keyed by the attribute name
            // is recorded with normal priority; the value itself is not put on the event.
            MapFilterBuilderBase<?> change = new MapFilterBuilder(PayloadTypes.ATTRIBUTE_CHANGE);
            change.setKey(name);
            tracker.owner.attachContext(change);
            tracker.onEvent(change, EventPriority.NORMAL);
        }
    }

    public static void setOnExperimentRunListener(OnExperimentRunListener listener) {
        if (configStore != null) {
            configStore.experimentRunListener = listener;
        }
    }

    public static void setOnTestRunListener(OnTestRunListener listener) {
        if (configStore != null) {
            configStore.testRunListener = listener;
        }
    }

    public static void setOnTestEnrollmentChangedListener(OnTestEnrollmentChangedListener listener) {
        if (configStore != null) {
            configStore.enrollmentListener = listener;
        }
    }

    /** Records an event of the app under its name. */
    public static void track(String eventName) {
        // Integrations get an empty property map, and the event itself is recorded with no params.
        mirror(eventName, new HashMap<String, String>());
        record(eventName, null);
    }

    /** Records an event of the app under its name, with a value. */
    public static void track(String eventName, double value) {
        Map<String, Object> params = new HashMap<String, Object>();
        // Example: track("buy", 2.5) records params {value=2.5} as a double and mirrors
        // {value="2.5"} as a string.
        params.put("value", value);
        mirror(eventName, Collections.singletonMap("value", String.valueOf(value)));
        record(eventName, params);
    }

    /**
     * Mirroring runs before recording, so an integration that throws stops the event from being
     * recorded.
     */
    private static void mirror(String eventName, Map<String, String> properties) {
        for (AnalyticsTracker integration : integrations) {
            integration.trackEvent(eventName, properties);
        }
    }

    static void record(Object name, Object data) {
        if (tracker == null) {
            return;
        }
        // Data that is an ErrorPayload produces an ERROR event and anything else a KeyMapPayload;
        // a Map is attached as params, and other data is otherwise ignored.
        MapFilterBuilderBase<?> event = data instanceof ErrorPayload ? new MapFilterBuilder(PayloadTypes.ERROR) : KeyMapPayload.create();
        // String.valueOf turns a null name into "null".
        event.setKey(String.valueOf(name));
        if (data instanceof Map) {
            event.setParams((Map<String, Object>) data);
        }
        tracker.owner.attachContext(event);
        tracker.onEvent(event, EventPriority.NORMAL);
    }

    static void logMessage(String message) {
        Logger.logInfo(LOG_TAG, message);
    }

    static void handleEnabled() {
        Logger.logInfoForced(LOG_TAG, "enabled on this device");
        // Pending events are sent only once setup has completed and the config manager exists.
        if (configManager != null && H != null) {
            configManager.sendPendingEvents(H);
        }
    }

    static void disable() {
        // Before setup finishes, this does nothing.
        if (H != null) {
            H.getDispatcher().disable();
        }
    }
}
