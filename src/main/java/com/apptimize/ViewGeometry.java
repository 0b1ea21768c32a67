/*
 * Static helpers that locate a view: the summed offset of its ancestors, and its global visible
 * rectangle as a JSON array.
 */
package com.apptimize;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewParent;

import org.json.JSONArray;

/**
 * Where a view lies in its window.
 */
final class ViewGeometry {
    private ViewGeometry() {
    }

    /**
     * The offset of the view's parent in the root view's coordinates.
     */
    static Point getOffset(View view) {
        Point offset = new Point();
        ViewParent parent = view.getParent();
        while (parent instanceof View) {
            View p = (View) parent;
            // Each ancestor adds its position in its own parent minus its scroll; for example,
            // left 10 scrolled by 4 adds 6 to x. The loop stops at the first parent that is not a
            // View.
            offset.x += p.getLeft() - p.getScrollX();
            offset.y += p.getTop() - p.getScrollY();
            parent = p.getParent();
        }
        return offset;
    }

    static JSONArray getVisibleRect(View view) {
        Rect rect = new Rect();
        JSONArray json = new JSONArray();
        if (view.getGlobalVisibleRect(rect)) {
            // The order is left, top, right, bottom; a view with no visible part gives an empty
            // array.
            json.put(rect.left).put(rect.top).put(rect.right).put(rect.bottom);
        }
        return json;
    }
}
