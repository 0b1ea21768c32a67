package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A bounded first-in first-out queue: when full, the oldest item makes room for the new one.
 */
class w0<T> {
    private final int capacity;
    private final LinkedList<T> items = new LinkedList<T>();

    w0(int capacity) {
        this.capacity = capacity;
    }

    synchronized void a(T item) {
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    /** Takes out all items, oldest first. */
    synchronized List<T> a() {
        List<T> taken = new ArrayList<T>(items);
        items.clear();
        return taken;
    }
}
