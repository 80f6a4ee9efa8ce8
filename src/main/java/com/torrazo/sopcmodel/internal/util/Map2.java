/*
 * A map keyed by two keys, kept in insertion order at both levels.
 */
package com.torrazo.sopcmodel.internal.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Map2<K1, K2, V> {

    private final Map<K1, Map<K2, V>> maps = new LinkedHashMap<K1, Map<K2, V>>();

    /**
     * One entry: both keys and the value.
     */
    public static final class Entry2<K1, K2, V> {
        private final K1 key1;
        private final K2 key2;
        private final V value;

        Entry2(K1 key1, K2 key2, V value) {
            this.key1 = key1;
            this.key2 = key2;
            this.value = value;
        }

        public K1 getKey1() {
            return key1;
        }

        public K2 getKey2() {
            return key2;
        }

        public V getValue() {
            return value;
        }
    }

    public V put(K1 key1, K2 key2, V value) {
        return maps.computeIfAbsent(key1, k -> new LinkedHashMap<K2, V>()).put(key2, value);
    }

    public V get(K1 key1, K2 key2) {
        Map<K2, V> inner = maps.get(key1);
        return inner == null ? null : inner.get(key2);
    }

    /**
     * The values under the first key, by second key; null when there are none. The map is live.
     */
    public Map<K2, V> get(K1 key1) {
        return maps.get(key1);
    }

    /**
     * Every entry, in insertion order.
     */
    public List<Entry2<K1, K2, V>> entries() {
        List<Entry2<K1, K2, V>> result = new ArrayList<Entry2<K1, K2, V>>();
        for (Map.Entry<K1, Map<K2, V>> outer : maps.entrySet()) {
            for (Map.Entry<K2, V> inner : outer.getValue().entrySet()) {
                result.add(new Entry2<K1, K2, V>(outer.getKey(), inner.getKey(), inner.getValue()));
            }
        }
        return result;
    }
}
