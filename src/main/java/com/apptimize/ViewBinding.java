/*
 * Mirrors one Android View, held weakly, as a node in a tree of bindings, and keeps the node's
 * matched state, override values and child bindings in step with that view. refresh matches the
 * provider's state against this view's key and passes the new state down to the children. sync and
 * applyBindings post a write for each override that differs from the view's current value.
 * buildJson reports geometry, tags, style, properties and children as JSON. onMethodInvoked reacts
 * to tracked method calls on the view by unbinding that property and refreshing, using the
 * refreshing flag and pendingKeys to ignore calls the binding itself caused.
 */
package com.apptimize;

import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ViewBinding implements BindingNode {
    static final String TAG;
    static final String[] STRINGS;

    private final ViewFactory factory;
    final PropertyReader propertyReader;
    private final ActionQueue actionQueue;
    /**
     * Held weakly so the binding does not keep the view alive. Each method checks for a cleared
     * reference and falls back to an empty state, empty JSON, no children or no queued work.
     */
    private final WeakReference<View> viewRef;
    private final EventLog eventLog;

    private TriggerNode provider;
    MatchSet state;
    private List<RouteCondition> triggers;

    /**
     * Maps a property key to the value to force onto the view. applyBindings writes these values,
     * fillPropertyValues reports them in place of read values, and computeState passes them to
     * matching through ViewContext.
     */
    Map<PropertyKey<?, ?, ?>, Object> overrides;
    final Map<PropertyKey<?, ?, ?>, Object> originals = new HashMap<>();

    private List<BindingNode> children;

    private Integer viewId;
    /**
     * True while applyBindings runs, so onMethodInvoked ignores the method calls caused by the
     * binding's own writes.
     */
    boolean refreshing;

    /**
     * Keys whose onMethodInvoked handling is in progress, so a nested call for the same key is
     * dropped instead of recursing.
     */
    private Set<PropertyKey<?, ?, ?>> pendingKeys;
    /**
     * Set only by deactivate and never cleared. A detached node keeps its old provider and id on
     * rebind and is skipped by sync unless the call is forced.
     */
    private boolean detached;
    private Integer stateHash;

    public ViewBinding(View view, TriggerNode provider, Integer viewId, ViewFactory factory) {
        this.detached = false;
        this.stateHash = null;
        this.triggers = new ArrayList<>();
        this.refreshing = false;
        this.pendingKeys = new HashSet<>();

        this.viewRef = new WeakReference<>(view);
        this.provider = provider;
        this.viewId = viewId;
        this.overrides = new HashMap<>();

        this.factory = factory;
        this.propertyReader = factory.getPropertyReader();
        this.actionQueue = factory.getActionQueue();
        this.eventLog = factory.getEventLog();

        this.children = new ArrayList<>();
        this.state = MatchSet.empty();
    }

    @Override
    public void reload() {
        // Refresh runs on the current children before they are replaced, so the newly found
        // children are not refreshed by this call.
        refresh();
        children = findChildViews();
    }

    @Override
    public void rebind(TriggerNode provider, Integer id) {
        // When detached, the old provider and id are kept, but the state is still recomputed
        // below.
        if (!this.detached) {
            this.provider = provider;
            this.viewId = id;
        }

        refresh();
    }

    @Override
    public void deactivate() {
        detached = true;
    }

    private MatchSet computeState() {
        View view = viewRef.get();

        if (view == null) {
            return MatchSet.empty();
        }

        // The state is the provider's state matched against this view's key (class, fixed label,
        // viewId), with a context that can read the view's properties and see the overrides.
        return this.provider.getState().match(describeView(view), new ViewContext(propertyReader, view, overrides));
    }

    // Recompute our own state and that of our children
    @Override
    public void refresh() {
        applyState(computeState());
    }

    private void applyState(MatchSet state) {
        // When the state stays empty, this skips the log, the child refresh, the event records and
        // the StateTask.
        if (this.state.isEmpty() && state.isEmpty()) {
            return;
        }

        // The logged size is that of the old state, because the log call runs before the state is
        // replaced.
        EventLogger.logWithStack(STRINGS[5] + viewId + STRINGS[3] + this.state.getItems().size(), viewRef.get());

        this.state = state;

        // Children refresh after the new state is stored, so any child that reads this node's
        // getState sees the new value.
        for (BindingNode child : children) {
            child.refresh();
        }

        for (Action item : this.state.getItems()) {
            EventLogger.log(STRINGS[4], item);
            this.eventLog.record(item.getType());
        }

        // These routes are what onStart and onStop later scan. The list is empty until the first
        // non-empty state arrives.
        this.triggers = this.state.getRoutes();

        scheduleStateUpdate();

        stateHash = state.getFirstValue();
    }

    @Override
    public JSONObject toJson() throws JSONException {
        return buildJson();
    }

    /**
     * Only a ViewGroup yields children. Each accepted child gets its index as id, so gaps are
     * kept: with three children where index 1 is rejected, the bindings get ids 0 and 2.
     */
    protected List<BindingNode> findChildViews() {
        List<BindingNode> children = new ArrayList<>();
        View view = viewRef.get();

        if (view == null) {
            return children;
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int childCount = group.getChildCount();

            for (int i = 0; i < childCount; i++) {
                if (factory.accepts(group.getChildAt(i))) {
                    children.add(factory.create(group.getChildAt(i), this, i));
                }
            }
        }

        return children;
    }

    @Override
    public void updateChildren() {
        // The old tree's nodes are collected before children is replaced, so sync can skip
        // applyAll for nodes that were already bound.
        Set<TriggerNode> alreadyBound = new HashSet<>();
        this.collectDescendants(alreadyBound);

        this.children = findChildViews();

        for (BindingNode child : this.children) {
            // Children are always synced unforced, so detached children stay skipped.
            child.sync(false, alreadyBound);
        }
    }

    @Override
    public void collectDescendants(Set<TriggerNode> nodes) {
        for (BindingNode child : children) {
            nodes.add(child);
            child.collectDescendants(nodes);
        }
    }

    private JSONObject buildJson() throws JSONException {
        // The queue is flushed even when the view is gone and empty JSON is returned.
        actionQueue.flush();

        View view = viewRef.get();

        if (view == null) {
            return new JSONObject();
        }

        JSONObject json  = describeNode(view);
        JSONArray  nodes = new JSONArray();
        JSONArray  props = propertyReader.readProperties(view);

        // Values are written into the property objects in place, before the array is attached to
        // the JSON.
        fillPropertyValues(view, props);

        if (props.length() == 0) {
            Logger.logVerboseForced(TAG, STRINGS[20] + view.getClass().getName());
        }

        for (TriggerNode child : children) {
            nodes.put(child.toJson());
        }

        json.put(STRINGS[22], nodes);
        json.put(STRINGS[21], props);

        return json;
    }

    /**
     * Each property is looked up by its name. If an override exists for that key, it wins over the
     * read value, and the chosen value is stored under a separate field. A missing name or value
     * throws JSONException.
     */
    private void fillPropertyValues(View view, JSONArray props) throws JSONException {
        for (int i = 0; i < props.length(); i++) {
            JSONObject prop   = props.getJSONObject(i);
            PropertyKey<?,?,?> key    = propertyReader.keyFor(view, prop.getString(STRINGS[2]));
            Object        value;

            if (overrides.containsKey(key)) {
                value = overrides.get(key);
            } else {
                value = prop.get(STRINGS[0]);
            }

            prop.put(STRINGS[1], value);
        }
    }

    @Override
    public MatchSet getState() {
        return this.state;
    }

    @Override
    public List<ActionList> getAncestry() {
        View view = viewRef.get();

        if (view == null) {
            return new ArrayList<>();
        }

        // The provider's list is extended in place, which gives a root-to-leaf path ending with
        // this view. This needs the provider to return a mutable list.
        List<ActionList> parent = provider.getAncestry();
        parent.add(describeView(view));

        return parent;
    }

    protected ActionList describeView(View view) {
        return ViewKeyFactory.create(view.getClass(), STRINGS[26], viewId);
    }

    private JSONObject describeNode(View view) throws JSONException {
        // Left and top are shifted by the offset from ViewGeometry. Width and height are reported
        // as the view gives them.
        Point offset = ViewGeometry.getOffset(view);
        JSONObject content = new JSONObject();

        // The view's toString is included only when Config.includeViewDump is on, and it is stored
        // as a quoted JSON string.
        if (Config.includeViewDump) {
            content.put(STRINGS[17], JSONObject.quote(view.toString()));
        }

        content.put(STRINGS[9], view.getLeft() + offset.x);
        content.put(STRINGS[16], view.getClass().getName());
        content.put(STRINGS[19], ActionList.serialize(getAncestry()));
        content.put(STRINGS[11], describeTags(view));
        content.put(STRINGS[14], describeStyle(view));
        content.put(STRINGS[15], view.getWidth());
        content.put(STRINGS[10], view.getTop() + offset.y);
        content.put(STRINGS[13], view.getHeight());
        content.put(STRINGS[18], ViewGeometry.getVisibleRect(view));

        if (view instanceof ViewGroup) {
            // The clip-children flag is written only for ViewGroups; other views omit the field.
            content.put(STRINGS[12], ViewGroupUtil.isClipChildren((ViewGroup) view));
        }

        return content;
    }

    private JSONObject describeStyle(View view) throws JSONException {
        return new ViewDetails(this, view);
    }

    protected JSONArray describeTags(View view) {
        JSONArray tags = new JSONArray();

        // Only clickable views get a tag; any other view yields an empty array.
        if (view.isClickable()) {
            tags.put(STRINGS[7]);
        }

        return tags;
    }

    // Try to normalize our binding with the state.
    @Override
    public void sync(boolean force, Set<TriggerNode> alreadyBound) {
        // force only overrides the detached check for this node; children are synced with force
        // off.
        if (this.detached && !force) {
            return;
        }

        // A node already in the set skips applyAll, but its children are still visited.
        if (!alreadyBound.contains(this)) {
            applyAll();
        }

        for (TriggerNode child : children) {
            child.sync(false, alreadyBound);
        }
    }

    // Apply all settings we can to the view
    private void applyAll() {
        // With an empty exclude set, every override is checked.
        applyBindings(Collections.<PropertyKey>emptySet());
    }

    private void applyBindings(Collection<PropertyKey> exclude) {
        // The queue is drained before the view check, so it runs even when the view has been
        // collected.
        actionQueue.drain();

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        // The previous flag value is restored in finally, so a nested call does not clear it early
        // and an exception does not leave it stuck true.
        boolean wasRefreshing = this.refreshing;
        this.refreshing = true;

        try {
            if (!overrides.isEmpty()) {
                for (Map.Entry<PropertyKey<?, ?, ?>, Object> entry : overrides.entrySet()) {
                    PropertyKey<?, ?, ?> key    = entry.getKey();

                    if (exclude.contains(key)) {
                        continue;
                    }

                    // Defaults to true so that, if reading the current value fails, the error is
                    // logged and the override is still written.
                    boolean needsUpdate = true;
                    try {
                        // Overrides that already equal the view's value are skipped, so no write
                        // is posted for them.
                        needsUpdate = !ValueComparator2.deepEquals(key.read(view), entry.getValue());
                    } catch (BindingException be) {
                        Logger.logWarningThrowable(TAG, STRINGS[24] + key.describe(), be);
                    } catch (JSONException e) {
                        Logger.logWarningThrowable(TAG, STRINGS[23] + key.describe(), e);
                    }

                    if (needsUpdate) {
                        actionQueue.post(view, new PropertyTask(this, key, view, entry.getValue()));
                    }
                }
            }
        } finally {
            this.refreshing = wasRefreshing;
        }
    }

    // Unbinds a single property
    private void scheduleUnbind(PropertyKey key) {
        // Must run on the main thread; any other thread gets an IllegalStateException.
        if (!StorageUtil.isMainThread()) {
            throw new IllegalStateException(STRINGS[25]);
        }

        if (!overrides.containsKey(key)) {
            return; // not bound to this object
        }

        View view = viewRef.get();
        if (view == null) {
            return;
        }

        actionQueue.submit(new UnbindTask(this, key, view));
    }

    private void scheduleStateUpdate() {
        View view = viewRef.get();

        if (view == null) {
            return;
        }

        actionQueue.postState(view, new StateTask(this, view));
    }

    @Override
    public void onMethodInvoked(PropertyKey key, Method method) {
        // Don't track own invocations or duplicates
        if (this.refreshing || pendingKeys.contains(key)) {
            return;
        }

        // The key is removed in finally, so it becomes trackable again even if scheduleUnbind
        // throws off the main thread.
        try {
            pendingKeys.add(key);

            if (Config.trackMethods) {
                // track this *before* rebinding
                MethodTracker.track(key, method);
            }

            // The unbind task is queued before the state is recomputed.
            scheduleUnbind(key);
            refresh();
        } finally {
            pendingKeys.remove(key);
        }
    }

    protected WeakReference<View> getViewRef() {
        return viewRef;
    }

    @Override
    public void onStart() {
        // Records the action of each route from the last applied state whose type matches the
        // start label. onStop does the same with the stop label.
        for (RouteCondition trigger : triggers) {
            if (trigger.getType().equals(STRINGS[8])) {
                eventLog.record(trigger.getAction());
            }
        }
    }

    @Override
    public void onStop() {
        for (RouteCondition trigger : this.triggers) {
            if (trigger.getType().equals(STRINGS[6])) {
                eventLog.record(trigger.getAction());
            }
        }
    }

    // XOR-decodes an obfuscated string literal
    private static String decode(String encoded) {
        // Each character is XORed with one of five keys chosen by its position mod 5, so positions
        // 0 and 5 share a key. The result is interned, so equal outputs are the same instance.
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 15;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 65;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    static {
        // Each entry is decoded once at class load, and STRINGS keeps the same index order that
        // the methods above rely on.
        final String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", ""
        };
        String[] strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
        STRINGS = strings;
        TAG = ViewBinding.class.getSimpleName();
    }
}
