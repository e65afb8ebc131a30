package cn.beldavo.factory.terraingraph;

import java.util.IdentityHashMap;

/**
 * Maps source nodes to converted nodes by identity, without invoking equals/hashCode,
 * up to a fixed number of entries.
 */
public final class IdentityMemo<K, V> {
    /**
     * Created on first store, so a memo that stores nothing allocates no map.
     */
    private IdentityHashMap<K, V> values;
    private final int limit;

    public IdentityMemo(int limit) {
        this.limit = limit;
    }

    public V get(K key) {
        return values == null ? null : values.get(key);
    }

    public void remember(K key, V value) {
        // Null values are never stored, so null from get always means unknown. Once the limit is
        // reached, new entries are dropped and old ones kept.
        if (value != null && size() < limit) {
            if (values == null) values = new IdentityHashMap<>();
            values.put(key, value);
        }
    }

    public int size() {
        return values == null ? 0 : values.size();
    }
}
