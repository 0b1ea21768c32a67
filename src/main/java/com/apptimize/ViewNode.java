/*
 * Roots a binding tree at one view, held weakly and keyed by a single ActionList segment built
 * from the class of an activity, an element's target or any object. Its match state is computed
 * from a MatchSet when it is built and again on each style change. attach creates the one child
 * BindingNode the first time the view is still alive, then reloads that child and every node
 * collected below it, each node once per attach. The ancestry it hands down holds only its own
 * segment, and sync and toJson pass through to the child when there is one.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Root of a binding tree: an activity, a window element or an object, with the view it shows.
 */
class ViewNode implements TriggerNode, StyleObserver {
    private final ActionList segment;
    /**
     * Weak, so this node does not keep the view alive; once the view is collected, attach returns
     * early.
     */
    private final WeakReference<View> rootRef;
    private final ViewFactory factory;
    /**
     * Recomputed on every attach, even when the view is already gone, so getState always shows the
     * newest styles.
     */
    private MatchSet state;
    /**
     * Null until the first attach that finds a live root, and collectDescendants, sync and toJson
     * skip it while it is null.
     */
    private BindingNode child;

    private ViewNode(ActionList segment, View root, MatchSet styles, ViewFactory factory) {
        this.segment = segment;
        this.rootRef = new WeakReference<View>(root);
        this.factory = factory;
        // The parent argument is null because a root has no parent state to match within.
        this.state = styles.matchAgainst(segment, null);
    }

    static ViewNode create(Activity activity, MatchSet styles, ViewFactory factory) {
        // The activity's decor view becomes the root, so the whole window is bound.
        return new ViewNode(ViewKeyFactory.create(ActivityTracker.STRINGS[4], activity.getClass(), null),
                activity.getWindow().getDecorView(), styles, factory);
    }

    static ViewNode create(ElementRef elementRef, Activity activity, View view, MatchSet styles, ViewFactory factory) {
        // The key holds both the target's class and the activity's class, and the given view
        // becomes the root.
        return new ViewNode(ViewKeyFactory.create(ActivityTracker.STRINGS[3], elementRef.getTarget().getClass(), activity.getClass()),
                view, styles, factory);
    }

    static ViewNode create(Object object, View view, Integer virtualId, MatchSet styles, ViewFactory factory) {
        // The virtual id goes into the key as one more part, so one object can root several trees.
        return new ViewNode(ViewKeyFactory.create(ActivityTracker.STRINGS[5], object.getClass(), null, virtualId), view, styles, factory);
    }

    @Override
    public void onStylesChanged(MatchSet styles) {
        attach(styles);
    }

    /**
     * Matches the root against the visual changes and binds the whole view tree under it again.
     */
    void attach(MatchSet styles) {
        state = styles.matchAgainst(segment, null);
        View root = rootRef.get();
        if (root == null) {
            return;
        }
        // The child is built once and reused on later attaches, so only its contents are reloaded.
        if (child == null) {
            child = factory.create(root, this, 0);
        }
        // A fresh set on each attach lets every node reload again, and only once, during this
        // pass.
        load(child, new LinkedHashSet<TriggerNode>());
    }

    private static void load(BindingNode node, Set<TriggerNode> loaded) {
        // A node already in the set is skipped. The set is needed because a node collected by
        // several ancestors would otherwise reload again, and so would its whole subtree.
        if (!loaded.add(node)) {
            return;
        }
        // The reload runs before the collection so that the nodes collected below are the ones the
        // reload produced.
        node.reload();
        Set<TriggerNode> below = new LinkedHashSet<TriggerNode>();
        node.collectDescendants(below);
        for (TriggerNode descendant : below) {
            // Each descendant is cast to BindingNode, so every node the tree collects must be one.
            load((BindingNode) descendant, loaded);
        }
    }

    @Override
    public void collectDescendants(Set<TriggerNode> nodes) {
        if (child != null) {
            nodes.add(child);
            // The child adds its whole subtree, so the caller gets every node under this root, not
            // just the first level.
            child.collectDescendants(nodes);
        }
    }

    @Override
    public MatchSet getState() {
        return state;
    }

    @Override
    public List<ActionList> getAncestry() {
        // A new list is built on each call, so a caller that extends the path does not change this
        // node.
        List<ActionList> path = new ArrayList<ActionList>();
        path.add(segment);
        return path;
    }

    @Override
    public void sync(boolean force, Set<TriggerNode> alreadyBound) {
        if (child != null) {
            // Before the first attach there is no child, and a sync does nothing.
            child.sync(force, alreadyBound);
        }
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(ViewBinding.STRINGS[16], segment.className);
        // The ancestry holds one segment here, so the serialized path has a single entry.
        json.put(ViewBinding.STRINGS[19], ActionList.serialize(getAncestry()));
        JSONArray views = new JSONArray();
        // The views array stays empty before the first attach and never holds more than one entry.
        if (child != null) {
            views.put(child.toJson());
        }
        json.put(ViewBinding.STRINGS[22], views);
        return json;
    }
}
