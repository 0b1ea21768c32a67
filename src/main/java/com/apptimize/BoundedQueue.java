package com.apptimize;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * A bounded first-in first-out queue: when full, the oldest item makes room for the new one.
 */
class BoundedQueue<T> {
    private final int capacity;
    private final LinkedList<T> items = new LinkedList<T>();

    BoundedQueue(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // With capacity 2, adding a, b, c leaves b, c. Capacity must be at least 1, or removeFirst
        // on the empty list throws.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    /** Takes out all items, oldest first. */
    synchronized List<T> takeAll() {
        List<T> taken = new ArrayList<T>(items);
        items.clear();
        return taken;
    }
}
