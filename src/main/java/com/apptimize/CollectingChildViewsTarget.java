/*
 * Builds binding nodes for the direct children of a ViewGroup, which it holds only weakly.
 * findChildViews walks the children in index order and keeps those the ViewFactory accepts. For
 * each one it resolves a child-id method on the group's class by reflection, once per instance,
 * invokes it, and passes the view, this binding and the returned id to viewFactory.create. A
 * reflection failure is logged as a warning and skips only that child.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * A ViewBinding that replaces the default implementation of findChildViews() with one that builds
 * a list of child nodes out of the children of a group.
 */
public class CollectingChildViewsTarget extends ViewBinding {

    /**
     * Index 0 is the constructor's rejection message. Indices 4 and 3 are the method names, tried
     * in that order. Indices 1, 2 and 5 are the warning texts for the three reflection failures.
     */
    private static final String[] lookupStrings;

    static {
        lookupStrings = new String[]{
                decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
        };
    }

    private static final String tag = CollectingChildViewsTarget.class.getSimpleName();

    /**
     * Held weakly so this binding does not keep the group alive; once the reference is cleared,
     * findChildViews returns an empty list.
     */
    private final WeakReference<ViewGroup> groupRef;
    private final ViewFactory viewFactory;
    private Method childIdMethod = null;

    public CollectingChildViewsTarget(ViewGroup group, TriggerNode parent, Integer childId, ViewFactory viewFactory) {
        super(group, parent, childId, viewFactory);

        if (!ViewUtils.isSupported(group)) {
            // The super constructor has already run with this group by the time this check throws.
            throw new IllegalArgumentException(lookupStrings[0]);
        }

        groupRef = new WeakReference<>(group);
        this.viewFactory = viewFactory;
    }

    @Override
    protected List<BindingNode> findChildViews() {
        // Read once so the whole walk uses one value. When it is nonzero, every child passes the
        // accept check, but the loop breaks after the first index, so with three children only
        // child 0 is considered.
        int flowFlag = ViewFactory.flowFlag;

        List<BindingNode> children = new ArrayList<>();

        ViewGroup group = groupRef.get();
        if (group == null) {
            return children;
        }

        int childCount = group.getChildCount();
        int i = 0;
        while (i < childCount) {
            View child = group.getChildAt(i);

            if (viewFactory.accepts(child) || flowFlag != 0) {
                try {
                    // the child id method is looked up once and cached
                    if (childIdMethod == null) {
                        try {
                            // If neither name exists, the second NoSuchMethodException reaches the
                            // outer catch, childIdMethod stays null, and the lookup is retried for
                            // the next child.
                            childIdMethod = group.getClass().getMethod(lookupStrings[4], View.class);
                        } catch (NoSuchMethodException ex) {
                            childIdMethod = group.getClass().getMethod(lookupStrings[3], View.class);
                        }
                    }

                    int childViewId = (Integer) childIdMethod.invoke(group, new Object[]{child});
                    children.add(viewFactory.create(child, this, childViewId));
                } catch (NoSuchMethodException nsme) {
                    Logger.logWarningForced(tag, lookupStrings[5]);
                } catch (IllegalAccessException iae) {
                    Logger.logWarningForcedThrowable(tag, lookupStrings[2], iae);
                } catch (InvocationTargetException ite) {
                    Logger.logWarningForcedThrowable(tag, lookupStrings[1], ite);
                }
            }
            i++;
            if (flowFlag != 0) {
                break;
            }
        }
        return children;
    }

    // Reverses the XOR mask applied to the stored strings.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int i = 0;
        if (chars.length > 0) do {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 45;
                    break;
                case 1:
                    mask = 69;
                    break;
                case 2:
                    mask = 56;
                    break;
                case 3:
                    mask = 103;
                    break;
                default:
                    mask = 26;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
            i++;
        } while (i < chars.length);
        return new String(chars).intern();
    }
}
