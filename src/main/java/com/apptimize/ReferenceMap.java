/*
 * Keeps two maps per key, one for its root ViewNode and one for its ActionList path. Both are weak
 * or both strong, as the constructor chooses. In the weak form, an entry drops once nothing else
 * keeps its key alive.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Per key (an activity, window element or object): its root node and its path, weakly keyed if asked.
 */
class ReferenceMap<K> {
    private final Map<K, ViewNode> nodes;
    private final Map<K, List<ActionList>> lists;

    ReferenceMap(boolean weak) {
        nodes = weak ? new WeakHashMap<K, ViewNode>() : new HashMap<K, ViewNode>();
        lists = weak ? new WeakHashMap<K, List<ActionList>>() : new HashMap<K, List<ActionList>>();
    }

    ViewNode get(K key) {
        return nodes.get(key);
    }

    List<ActionList> getList(K key) {
        return lists.get(key);
    }

    void put(K key, ViewNode node) {
        nodes.put(key, node);
    }

    void put(K key, List<ActionList> list) {
        lists.put(key, list);
    }

    void remove(K key) {
        nodes.remove(key);
        lists.remove(key);
    }

    /**
     * Both values and keys return copies, so callers can iterate while entries are removed. Only
     * keys that hold a node are listed, not keys that hold just a path.
     */
    List<ViewNode> values() {
        return new ArrayList<ViewNode>(nodes.values());
    }

    List<K> keys() {
        return new ArrayList<K>(nodes.keySet());
    }
}
