/*
 * TreeSet subclass that only adds a reference to its OrderedSetOwner; because no comparator is
 * passed, it uses natural ordering.
 */
package com.apptimize;

import java.util.TreeSet;

class OrderedSet extends TreeSet {
    final OrderedSetOwner outer;

    OrderedSet(OrderedSetOwner outer) {
        this.outer = outer;
    }
}
