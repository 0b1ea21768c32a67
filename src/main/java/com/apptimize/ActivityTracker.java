/*
 * Keeps a lazily built cache of ViewNode objects and action lists for three kinds of keys:
 * activities, element references and arbitrary objects. Each node is built with the current styles
 * and the shared view factory. The constructor wires the tracker into the event bus, config store,
 * lifecycle registry, session manager and image loader. Those sources call back through the static
 * forwarding methods, which post tasks on the ActionQueue. Most cache access first checks the main
 * thread, and some also checks the activity, through that queue. Variant updates go through the
 * image scanner, bracketed by beginUpdate and endUpdate.
 */
package com.apptimize;

import android.app.Activity;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTracker {
    static final String TAG = ActivityTracker.class.getSimpleName();
    /**
     * When true, collectActivityData and getElementObjects stop after the first element, and each
     * construction increments Counter.count.
     */
    public static boolean debugging = false;
    /**
     * Filled once by the static initializer. Indices 0 and 1 are JSON keys read in applyVariants,
     * 2 is its log message, and 3 to 5 prefix the keys built for element, activity and object
     * action lists.
     */
    static final String[] STRINGS;
    final ConfigStore configStore;
    final ViewFactory viewFactory;
    final ActionQueue dispatcher;
    final boolean filterEnabled;
    private final EventLog eventLog;
    /**
     * One map keyed by activity holds both a ViewNode, read with get, and an action list, read
     * with getList. Each is created on its own first request.
     */
    private final ReferenceMap<Activity> activityViews = new ReferenceMap<>(true);
    final ReferenceMap<Object> objectViews = new ReferenceMap<>(true);
    ReferenceMap<ElementRef> elementViews = new ReferenceMap<>(false);
    /**
     * A WeakHashMap, so an entry goes away once its object is otherwise unreachable. The value
     * records whether the object's activity passed the tracking filter when trackObject ran.
     */
    final Map<Object, Boolean> objectVisibility = new WeakHashMap<>();
    ImageLoader imageLoader;
    final ImageListener scanner;
    private PropertyReader registry;
    private EventBus eventBus;
    /**
     * Starts empty. It is passed to every ViewNode created and to attach, and applyVariants hands
     * its version to the style callback.
     */
    MatchSet styles = MatchSet.empty();
    private SessionEventForwarder bridge = null;

    static {
        // Lookup strings are stored XOR-obfuscated with a rolling five-value key
        String[] encoded = {"", "", "", "", "", ""};
        // Each stored string is rebuilt by XORing every char with a key picked by its position,
        // then interning the result.
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                // The key cycles with the position modulo 5, so positions 0, 5 and 10 share the
                // first key. Position 7 gives 7 % 5 = 2, which selects 63.
                switch (pos % 5) {
                    case 0:
                        key = 81;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 63;
                        break;
                    case 3:
                        key = 5;
                        break;
                    default:
                        key = 87;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            // Interning makes equal decoded strings share one instance.
            decoded[index] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    public ActivityTracker(ClassLoader classLoader, ListenerRegistry listenerRegistry, SessionManager sessionManager, SdkContext state, ConfigStore configStore, ActionQueue dispatcher, ImageLoader imageLoader, boolean filterEnabled) {
        this.dispatcher = dispatcher;
        this.imageLoader = imageLoader;
        this.configStore = configStore;
        this.eventBus = state.getEventBus();
        // The bus handler is added before the registry and view factory exist, so it must not need
        // them right away.
        this.eventBus.addHandler(new EventBusHandler(this, null));
        registry = new PropertyReader();
        eventLog = new EventLog(this);
        // The view factory needs the registry, queue and event log. It is registered into the same
        // registry right after, and the widget bindings follow.
        viewFactory = new ViewFactory(classLoader, registry, this.dispatcher, this.eventLog, state);
        this.filterEnabled = filterEnabled;
        registry.register(this.viewFactory);
        registerComponents(registry, imageLoader);
        scanner = new ImageListener(this, sessionManager, state.getSettings(), this.dispatcher);
        // Both listenerRegistry and sessionManager may be null; their hooks are then skipped.
        if (listenerRegistry != null) {
            listenerRegistry.addLifecycleListener(new LifecycleAdapter(this, null));
        }
        if (sessionManager != null) {
            sessionManager.setCommandListener(getBridge());
        }
        // The scanner is built before this line, so the image loader never receives a null
        // listener.
        imageLoader.setListener(this.scanner);
        // If a config snapshot already exists, a non-refresh update is posted at once rather than
        // waiting for the listener added next.
        if (configStore.getConfigSnapshot() != null) {
            postUpdate(false);
        }
        configStore.addListener(new ConfigHandler(this, null));
        // Method-level listeners are attached only while MethodHooks reports active.
        if (MethodHooks.isActive()) {
            if (listenerRegistry != null) {
                listenerRegistry.addListener(new ListenerHandler(this, null));
            }
            this.viewFactory.getDispatcher().addListener(new DispatcherHandler(this, null));
        }
        if (debugging) {
            Counter.count++;
        }
    }

    /**
     * Adds property bindings for each widget family to the shared registry. Text and image
     * bindings get the loader's resources; image and fragment bindings also get the loader.
     */
    private static void registerComponents(PropertyReader registry, ImageLoader imageLoader) {
        Resources r = imageLoader.getResources();
        TextViewBindings.register(registry, r);
        ImageBindings.register(registry, r, imageLoader);
        ButtonBindings.register(registry);
        ScrollViewRegistrar.register(registry);
        MenuBindings.register(registry);
        SpinnerBindings.register(registry);
        TabBindings.register(registry);
        SwitchBindings.register(registry);
        DialogBindings.register(registry);
        PopupBindings.register(registry);
        RatingBindings.register(registry);
        FragmentBindings.register(registry, imageLoader);
    }

    /**
     * Queues a PostUpdateTask with postNow, unlike the other tasks here, which use post.
     * Construction passes false and refresh passes true.
     */
    private void postUpdate(final boolean refresh) {
        this.dispatcher.postNow(new PostUpdateTask(this, refresh));
    }

    /**
     * Returns an empty array for an activity the filter rejects. Otherwise the activity's node
     * comes first, followed by every cached element node, which is not narrowed to this activity.
     */
    public JSONArray collectActivityData(Activity activity) throws JSONException {
        this.dispatcher.ensureActivity(activity);
        this.dispatcher.ensureMainThread();
        JSONArray data = new JSONArray();
        if (isActivityTracked(activity)) {
            data.put(getActivityView(activity).toJson());
            for (ViewNode view : this.elementViews.values()) {
                data.put(view.toJson());
                if (debugging) {
                    break;
                }
            }
        }
        return data;
    }

    /**
     * Lookup-or-create: the first call builds the node with the styles current then, and later
     * calls return that same node even after styles change.
     */
    final ViewNode getActivityView(Activity activity) {
        this.dispatcher.ensureActivity(activity);
        this.dispatcher.ensureMainThread();
        ViewNode view = this.activityViews.get(activity);
        if (view != null) {
            return view;
        }
        ViewNode dataView = ViewNode.create(activity, this.styles, this.viewFactory);
        this.activityViews.put(activity, dataView);
        return dataView;
    }

    private ViewNode getElementView(Activity activity, ElementRef elementRef, View view) {
        this.dispatcher.ensureMainThread();
        ViewNode viewNode = this.elementViews.get(elementRef);
        if (viewNode != null) {
            return viewNode;
        }
        // The node is keyed by the element reference alone, so a later call with another view for
        // the same reference returns the first node.
        ViewNode dataView = ViewNode.create(elementRef, activity, view, this.styles, this.viewFactory);
        this.elementViews.put(elementRef, dataView);
        return dataView;
    }

    final ViewNode getObjectView(Object object, View rootView, Integer virtualId) {
        this.dispatcher.ensureMainThread();
        ViewNode viewNode = this.objectViews.get(object);
        if (viewNode != null) {
            return viewNode;
        }
        // The virtualId only affects creation; lookup uses the object alone.
        ViewNode dataView = ViewNode.create(object, rootView, virtualId, this.styles, this.viewFactory);
        this.objectViews.put(object, dataView);
        return dataView;
    }

    final List<ActionList> getActivityActions(Activity activity) {
        this.dispatcher.ensureActivity(activity);
        this.dispatcher.ensureMainThread();
        List<ActionList> d = this.activityViews.getList(activity);
        if (d != null) {
            return d;
        }
        // The key is built from the activity class, while the list itself is cached per activity
        // instance.
        ActivityActionList activityActions = new ActivityActionList(this, ViewKeyFactory.create(STRINGS[4], activity.getClass(), null));
        this.activityViews.put(activity, activityActions);
        return activityActions;
    }

    private List<ActionList> getElementActions(Activity activity, ElementRef elementRef) {
        this.dispatcher.ensureMainThread();
        List<ActionList> d = this.elementViews.getList(elementRef);
        if (d != null) {
            return d;
        }
        // The element key combines the target's class with the activity's class.
        ElementActionList eva = new ElementActionList(this, ViewKeyFactory.create(STRINGS[3], elementRef.getTarget().getClass(), activity.getClass()));
        this.elementViews.put(elementRef, eva);
        return eva;
    }

    private List<ActionList> getObjectActions(Object target, Integer virtualId) {
        this.dispatcher.ensureMainThread();
        List<ActionList> list = this.objectViews.getList(target);
        if (list != null) {
            return list;
        }
        // The object key has no activity class but carries the virtual id.
        ObjectActionList va = new ObjectActionList(this, ViewKeyFactory.create(STRINGS[5], target.getClass(), null, virtualId));
        this.objectViews.put(target, va);
        return va;
    }

    public List<Object> getElementObjects() {
        List<Object> data = new ArrayList<>();
        // Collects the target of each cached element reference.
        for (ElementRef elementRef : this.elementViews.keys()) {
            data.add(elementRef.getTarget());
            if (debugging) {
                break;
            }
        }
        return data;
    }

    /**
     * Activity nodes come first, then element nodes, then object nodes.
     */
    final List<ViewNode> getAllViews() {
        List<ViewNode> allViews = new ArrayList<>();
        allViews.addAll(this.activityViews.values());
        allViews.addAll(this.elementViews.values());
        allViews.addAll(this.objectViews.values());
        return allViews;
    }

    /**
     * Flushes the dispatcher queue before posting a refresh update.
     */
    final void refresh() {
        this.dispatcher.flushQueue();
        postUpdate(true);
    }

    final void flushPending() {
        this.dispatcher.post(new FlushPendingTask(this));
    }

    private void applyVariants(Activity activity, JSONObject data) {
        this.dispatcher.ensureActivity(activity);
        this.dispatcher.ensureMainThread();
        // optString yields an empty string when the key is absent, so beginUpdate always receives
        // a non-null value.
        this.scanner.beginUpdate(data.optString(STRINGS[0]));
        try {
            // getJSONArray throws when the array is missing or not an array. The error is logged,
            // nothing is loaded, and endUpdate still runs because the catch does not rethrow.
            final List<PathStep> parsed = PathStep.parse(data.getJSONArray(STRINGS[1]));
            // The callback receives the styles version current at request time along with the
            // parsed steps.
            this.imageLoader.load(parsed, new StyleUpdateCallback(this, this.styles.getVersion(), parsed));
        } catch (JSONException e) {
            Logger.logInfoForcedThrowable(TAG, STRINGS[2], e);
        }
        this.scanner.endUpdate();
    }

    private void applyConfig(JSONObject config) {
        this.scanner.handleJson(config);
    }

    private void attachLayoutListeners(ViewNode viewNode, View rootView) {
        this.dispatcher.ensureMainThread();
        // Each call registers a new layout listener and a new scroll listener, so repeated calls
        // on one root add more pairs.
        ViewTreeObserver observer = rootView.getViewTreeObserver();
        if (observer != null) {
            observer.addOnGlobalLayoutListener(new LayoutListener(this));
            observer.addOnScrollChangedListener(new ScrollListener(this));
        }
        // A null node skips attaching but still ends the scanner update.
        if (viewNode != null) {
            viewNode.attach(this.styles);
        }
        this.scanner.endUpdate();
    }

    final void flush() {
        this.scanner.endUpdate();
    }

    private void onActivityResumed(Activity activity) {
        // The current activity is set before the task is posted, so the queued ActivityResumedTask
        // runs after it changes.
        this.dispatcher.setCurrentActivity(activity);
        this.dispatcher.post(new ActivityResumedTask(this));
    }

    /**
     * Uses releaseViewsNow, like the object and element release paths; dropObjectViews uses
     * releaseViews instead.
     */
    final void releaseActivityViews(Activity activity) {
        List<ActionList> d = this.activityViews.getList(activity);
        if (d != null) {
            this.configStore.releaseViewsNow(d);
        }
    }

    private void onActivityPaused(Activity activity) {
        this.dispatcher.releaseActivity(activity);
    }

    private void trackObject(Object object, Activity activity) {
        // The filter result is taken at call time and is not recomputed later.
        this.objectVisibility.put(object, isActivityTracked(activity));
    }

    private void dropObjectViews(Object object) {
        List<ActionList> d = this.objectViews.getList(object);
        if (d != null) {
            this.configStore.releaseViews(d);
        }
    }

    private void bindObjectView(Object object, View rootView, Integer virtualId) {
        // Binding is deferred to a queued BindObjectTask rather than done inline.
        this.dispatcher.post(new BindObjectTask(this, object, rootView, virtualId));
    }

    private void releaseObjectViews(Object target) {
        List<ActionList> d = this.objectViews.getList(target);
        if (d != null) {
            this.configStore.releaseViewsNow(d);
        }
    }

    private void bindElementView(ElementRef elementRef, View view) {
        this.dispatcher.post(new PopupDisplayCallback(this, elementRef, view));
    }

    /**
     * Releases any cached lists at once, then queues a ReleaseElementTask for the rest of the
     * cleanup.
     */
    private void releaseElementViews(ElementRef elementRef) {
        List<ActionList> d = this.elementViews.getList(elementRef);
        if (d != null) {
            this.configStore.releaseViewsNow(d);
        }
        this.dispatcher.post(new ReleaseElementTask(this, elementRef));
    }

    final boolean isActivityTracked(Activity activity) {
        // With the filter off, every activity is tracked. With it on, only activities that
        // StorageUtil reports as explicitly enabled are tracked.
        return !this.filterEnabled || StorageUtil.isExplicitlyEnabled(activity);
    }

    /**
     * Created on first call and reused after. The constructor calls it when a session manager is
     * given.
     */
    public JsonEventListener getBridge() {
        if (this.bridge == null) {
            this.bridge = new SessionEventForwarder(this);
        }
        return this.bridge;
    }

    /**
     * These static forwarders let the handler and task classes, which are built with this tracker,
     * reach its private methods.
     */
    static void attachLayoutListeners(ActivityTracker tracker, ViewNode viewNode, View view) {
        tracker.attachLayoutListeners(viewNode, view);
    }

    static List getObjectActions(ActivityTracker tracker, Object target, Integer virtualId) {
        return tracker.getObjectActions(target, virtualId);
    }

    static ViewNode getElementView(ActivityTracker tracker, Activity activity, ElementRef elementRef, View view) {
        return tracker.getElementView(activity, elementRef, view);
    }

    static List getElementActions(ActivityTracker tracker, Activity activity, ElementRef elementRef) {
        return tracker.getElementActions(activity, elementRef);
    }

    static void onActivityResumed(ActivityTracker tracker, Activity activity) {
        tracker.onActivityResumed(activity);
    }

    static void onActivityPaused(ActivityTracker tracker, Activity activity) {
        tracker.onActivityPaused(activity);
    }

    static void trackObject(ActivityTracker tracker, Object object, Activity activity) {
        tracker.trackObject(object, activity);
    }

    static void dropObjectViews(ActivityTracker tracker, Object object) {
        tracker.dropObjectViews(object);
    }

    static void bindObjectView(ActivityTracker tracker, Object object, View view, Integer virtualId) {
        tracker.bindObjectView(object, view, virtualId);
    }

    static void releaseObjectViews(ActivityTracker tracker, Object object) {
        tracker.releaseObjectViews(object);
    }

    static void bindElementView(ActivityTracker tracker, ElementRef elementRef, View view) {
        tracker.bindElementView(elementRef, view);
    }

    static void releaseElementViews(ActivityTracker tracker, ElementRef elementRef) {
        tracker.releaseElementViews(elementRef);
    }

    static void applyVariants(ActivityTracker tracker, Activity activity, JSONObject data) {
        tracker.applyVariants(activity, data);
    }

    static void applyConfig(ActivityTracker tracker, JSONObject config) {
        tracker.applyConfig(config);
    }

    static void postUpdate(ActivityTracker tracker, boolean refresh) {
        tracker.postUpdate(refresh);
    }
}
