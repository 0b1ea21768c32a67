/*
 * Queues every config or user change as one request to a RequestDispatcher. Each request carries a
 * fresh id, the current user id, the attributes rendered as a string, the last scope, and the
 * config that should now be shown. Results come back through onResult, which keeps the new scope
 * and snapshot, passes the old and new snapshots to ConfigSnapshot.applyChanges, and then tells
 * every SnapshotListener. Reads such as getVariableValue and findEnrollment work on whichever
 * snapshot was last published. Run and enrollment notices go to the app's listeners, most of them
 * posted to the main thread.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The experiment state of the running SDK: hands configs and user changes to the RequestDispatcher, keeps the
 * snapshot it publishes, and tells the app's listeners of enrollments and runs.
 */
class ConfigStore implements ResultListener {
    private static final String LOG_TAG = ConfigStore.class.getSimpleName();

    /**
     * Shared pool executor. releaseViews runs its removals here instead of on the calling thread.
     */
    static final Executor configTarget = ThreadPools.executor;

    interface SnapshotListener {
        void onSnapshotChanged(ConfigSnapshot snapshot);
    }

    private final SdkContext state;
    private final EventRecorder attributes;
    private final RequestDispatcher dispatcher;
    private final SessionDetails sessionDetails;
    private final String installId;
    /**
     * Source of request ids: incrementAndGet makes the first id 1, and each later id is one
     * higher.
     */
    private final AtomicInteger requestIds = new AtomicInteger();
    /**
     * Copy-on-write, so onResult can iterate over the listeners while addListener runs on another
     * thread.
     */
    private final List<SnapshotListener> listeners = new CopyOnWriteArrayList<SnapshotListener>();
    /**
     * Synchronized, because releaseViews removes entries on the pool thread while enqueue adds
     * them on the caller's thread.
     */
    private final Set<ActionList> shownPaths = Collections.synchronizedSet(new HashSet<ActionList>());
    /**
     * Variant ids already reported as run. Set.add returning true is what makes markRun report
     * firstRun.
     */
    private final Set<Long> runVariants = Collections.synchronizedSet(new HashSet<Long>());
    /**
     * Guarded by synchronizing on the map itself in registerVar and getVars.
     */
    private final Map<String, ApptimizeVar> vars = new HashMap<String, ApptimizeVar>();
    /**
     * Null until the first result that carries a snapshot. Readers copy it to a local once, so one
     * call sees a single snapshot throughout.
     */
    private volatile ConfigSnapshot snapshot;
    /**
     * Sent with every request. It starts empty and is replaced by each result that carries a
     * scope.
     */
    private volatile Scope scope = new Scope(new HashMap<Long, Enrollment>(), new ArrayList<Enrollment>(), -1L);
    private volatile String userId;
    /**
     * While previewing is true, refresh resends previewConfig and previewForced instead of
     * serverConfig.
     */
    private volatile boolean previewing;
    private volatile ApptimizeConfig serverConfig;
    private volatile ApptimizeConfig previewConfig;
    private volatile Set<Long> previewForced;

    volatile Apptimize.OnExperimentRunListener experimentRunListener;
    volatile Apptimize.OnTestRunListener testRunListener;
    volatile Apptimize.OnTestEnrollmentChangedListener enrollmentListener;

    /**
     * The dispatcher receives the install id twice: once with every '-' removed ("ab-cd" becomes
     * "abcd") and once as given. A null id stays null in both places.
     */
    ConfigStore(Context context, SdkContext state, String appKey, String installId, EventRecorder attributes,
                List<LifecycleCallbacks> checks) {
        this.state = state;
        this.attributes = attributes;
        this.installId = installId;
        this.sessionDetails = new SessionDetails(appKey, installId);
        File dir = context.getFilesDir();
        this.dispatcher = new RequestDispatcher(state,
                new ExperimentCache(new File(dir, "apptimize_config"), state),
                new ExperimentCache(new File(dir, "apptimize_preview"), state),
                checks, new Clock(), new VariantAssigner(), installId != null ? installId.replace("-", "") : null, installId,
                attributes);
        // Registers as observer before the first refresh, so the result of that first request
        // reaches onResult.
        this.dispatcher.addObserver(this);
        refresh();
    }

    void addListener(SnapshotListener listener) {
        listeners.add(listener);
    }

    ConfigSnapshot getConfigSnapshot() {
        return snapshot;
    }

    /**
     * The view paths now shown on screen (the roots of the tracked activities, windows and objects).
     */
    void enqueue(List<ActionList> paths) {
        // Adds to a set, so a path that is already shown is not counted twice.
        shownPaths.addAll(paths);
    }

    void releaseViews(final List<ActionList> paths) {
        configTarget.execute(new Runnable() {
            @Override
            public void run() {
                releaseViewsNow(paths);
            }
        });
    }

    void releaseViewsNow(List<ActionList> paths) {
        shownPaths.removeAll(paths);
    }

    SessionDetails getSessionDetails() {
        return sessionDetails;
    }

    /** A config from the server: applied, or during a preview kept for afterwards. */
    void update(ApptimizeConfig config) {
        // serverConfig is stored even during a preview, so restore and later refreshes still have
        // the server's config. The mode is UPDATE instead of APPLY while previewing.
        serverConfig = config;
        enqueue(previewing ? Mode.UPDATE : Mode.APPLY, config, new HashSet<Long>());
    }

    /** Shows a preview config, with the given variants forced, from the second cache. */
    void preview(ApptimizeConfig config, Set<Long> forced) {
        // These fields are set before the request is queued, so any refresh from then on resends
        // the same preview config and forced variants.
        previewing = true;
        previewConfig = config;
        previewForced = forced;
        enqueue(Mode.SWITCH, config, forced);
    }

    /** Ends a preview: the first cache's config comes back. */
    void restore() {
        previewing = false;
        // Sends no config. The RESTORE mode alone tells the dispatcher to go back.
        enqueue(Mode.RESTORE, null, new HashSet<Long>());
    }

    String getInstallId() {
        return installId;
    }

    String getUserId() {
        return userId;
    }

    void setUserId(String userId) {
        // The user id is copied into sessionDetails as well. Re-evaluation is posted to the SDK
        // runtime as a ConfigRefreshTask instead of calling refresh here.
        this.userId = userId;
        sessionDetails.userId = userId;
        state.getRuntime().post(new ConfigRefreshTask(this));
    }

    Object getUserAttribute(String name) {
        return attributes.getValue(Namespace.DEFAULT, name);
    }

    void setUserAttribute(String name, Object value) {
        // Records the value as a one-entry map under the default namespace, then posts a
        // re-evaluation the same way setUserId does.
        attributes.recordEvent(Namespace.DEFAULT, false, Collections.singletonMap(name, value));
        state.getRuntime().post(new ConfigRefreshTask(this));
    }

    /** Evaluates the stored config again, for changed user values; carries the config last sent to be shown, which
     *  the dispatcher applies when this request joins a batch that still applies it. */
    void refresh() {
        enqueue(Mode.REAPPLY, previewing ? previewConfig : serverConfig,
                previewing ? previewForced : new HashSet<Long>());
    }

    /**
     * The first variable registered under a name wins. A later registration with the same name
     * gets the earlier instance back and is not stored.
     */
    ApptimizeVar registerVar(ApptimizeVar var) {
        synchronized (vars) {
            ApptimizeVar known = vars.get(var.getName());
            if (known == null) {
                vars.put(var.getName(), var);
                known = var;
            }
            return known;
        }
    }

    Map<String, ApptimizeVar> getVars() {
        synchronized (vars) {
            // Returns a copy, so callers can iterate over it without holding the lock.
            return new HashMap<String, ApptimizeVar>(vars);
        }
    }

    /** The variable's value in the user's variant or feature flag, or null; a variant's counts as run. */
    Object getVariableValue(String name) {
        ConfigSnapshot current = snapshot;
        if (current == null) {
            return null;
        }
        // Primary variants take precedence. A secondary variant is used only when no primary one
        // has the name.
        Variant variable = current.getPrimaryVariants().get(name);
        if (variable == null) {
            variable = current.getSecondaryVariants().get(name);
        }
        // The run is marked whenever the snapshot maps the name to a variant id, even if neither
        // variant map holds a value for it.
        Long variantId = current.getVariantIds().get(name);
        if (variantId != null) {
            markRun(variantId);
        }
        return variable != null ? variable.getValue() : null;
    }

    /** The enrolled variant of the named test, or null. */
    Enrollment findEnrollment(String testName) {
        ConfigSnapshot current = snapshot;
        if (current == null) {
            return null;
        }
        // Only active enrollments are searched, and the first one whose experiment name matches is
        // returned. The comparison is null-safe, so a null testName matches a null name.
        for (Enrollment enrollment : current.getExperimentsById(current.getActiveIds())) {
            if (DeviceIdentity.equal(enrollment.getExperimentName(), testName)) {
                return enrollment;
            }
        }
        return null;
    }

    void markRun(Long variantId) {
        // The variant is recorded as run even when no listener is set, so a listener added later
        // sees firstRun false for it.
        boolean firstRun = runVariants.add(variantId);
        if (experimentRunListener != null || testRunListener != null) {
            MainThreadPoster.post(LOG_TAG,
                    new TestRunNotifyTask(this, experimentRunListener, testRunListener, variantId, firstRun));
        }
    }

    @Override
    public void onResult(int requestId, Scope scope, ConfigSnapshot snapshot, Map<Integer, Integer> metadata) {
        // The scope is kept even when the result has no snapshot. A null snapshot changes nothing
        // else and notifies no one.
        if (scope != null) {
            this.scope = scope;
        }
        if (snapshot == null) {
            return;
        }
        // The old snapshot is captured before the replacement so applyChanges can compare the two.
        ConfigSnapshot old = this.snapshot;
        this.snapshot = snapshot;
        Logger.logDebug(LOG_TAG, "request " + requestId + " applied");
        ConfigSnapshot.applyChanges(old, snapshot, new ForwardingListener(this));
        for (SnapshotListener listener : listeners) {
            listener.onSnapshotChanged(snapshot);
        }
    }

    /**
     * Wraps the enrollment in ApptimizeTestInfo and posts the callback to the main thread. Nothing
     * is posted when no listener is set.
     */
    static void notifyEnrolled(ConfigStore store, Enrollment enrollment) {
        Apptimize.OnTestEnrollmentChangedListener listener = store.enrollmentListener;
        if (listener != null) {
            MainThreadPoster.post(LOG_TAG, new EnrollmentNotifyTask(store, listener, new ApptimizeTestInfo(enrollment)));
        }
    }

    /**
     * Unlike notifyEnrolled, this calls the listener directly on the calling thread.
     */
    static void notifyUnenrolled(ConfigStore store, Enrollment enrollment, Apptimize.UnenrollmentReason reason) {
        Apptimize.OnTestEnrollmentChangedListener listener = store.enrollmentListener;
        if (listener != null) {
            listener.onUnenrolledInTest(new ApptimizeTestInfo(enrollment), reason);
        }
    }

    /**
     * Looks the variant up in the current snapshot's data root. When there is no snapshot, no data
     * root, or no such variant, neither listener is called. The experiment listener runs through
     * an ExperimentRunNotifyTask invoked inline.
     */
    static void notifyRun(ConfigStore store, Apptimize.OnExperimentRunListener listener,
                          Apptimize.OnTestRunListener testListener, Long variantId, boolean firstRun) {
        ConfigSnapshot current = store.snapshot;
        ApptimizeConfig data = current != null ? current.getDataRoot() : null;
        Enrollment enrollment = data != null ? data.getVariant(variantId) : null;
        if (enrollment == null) {
            return;
        }
        if (listener != null) {
            new ExperimentRunNotifyTask(store, listener, enrollment, firstRun).run();
        }
        if (testListener != null) {
            testListener.onTestRun(new ApptimizeTestInfo(enrollment), firstRun);
        }
    }

    /**
     * Every request gets a new id and a fresh options object. The user id fills two parameters,
     * and forced is passed as given.
     */
    private void enqueue(Mode mode, ApptimizeConfig config, Set<Long> forced) {
        dispatcher.enqueue(mode, requestIds.incrementAndGet(), config, false, userId, describeAttributes(), false,
                scope, new HashSet<Long>(), forced, false, newOptions(), userId, null);
    }

    private String describeAttributes() {
        // String.valueOf makes a null attribute map into the text "null" instead of throwing.
        return String.valueOf(attributes.getAll());
    }

    private static LoadOptions newOptions() {
        return new LoadOptions(null, null, null, null, null, 0, -1);
    }
}
