/*
 * Groups several values under one key in a HashMap of linked lists: add creates a key's list on
 * first use and appends to it, keeping insertion order and duplicates.
 */
package com.elvalio.itelmobiledialer.util;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MultiValueMap<K, V> {
    private final Map<K, List<V>> map = new HashMap<K, List<V>>();

    /**
     * Null for a key never added or already removed.
     */
    public final List<V> getValues(K key) {
        return map.get(key);
    }

    public final Set<K> keys() {
        return map.keySet();
    }

    public final V add(K key, V v) {
        List<V> list = map.get(key);
        if(list == null) {
            map.put(key, list = new LinkedList<V>());
        }
        list.add(v);
        return v;
    }

    public final List<V> removeValues(K key) {
        return map.remove(key);
    }
}
