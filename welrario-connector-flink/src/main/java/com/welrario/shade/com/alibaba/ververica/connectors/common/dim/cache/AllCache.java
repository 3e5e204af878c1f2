package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.flink.table.data.RowData;

/**
 * A cache that holds a whole dimension table in memory. Call {@link #initialize()} before use.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public class AllCache<K, V> implements Cache<K, V>, Serializable {

    private static final long serialVersionUID = 1L;

    /** The cached entries, created by {@link #initialize()}. */
    protected transient Map<K, V> tempCache;

    /** When set, rows that belong to other subtasks are not cached. */
    protected CachePartitioner cachePartitioner;

    private transient long hitCount;
    private transient long missCount;

    /** Creates an empty cache and resets the hit counters. */
    public void initialize() {
        tempCache = new HashMap<>();
        hitCount = 0;
        missCount = 0;
    }

    public void setCachePartitioner(CachePartitioner cachePartitioner) {
        this.cachePartitioner = cachePartitioner;
    }

    @Override
    public V get(K key) {
        V value = tempCache.get(key);
        if (value == null) {
            missCount++;
        } else {
            hitCount++;
        }
        return value;
    }

    /** Only a RowData value is checked against the partitioner; other values are always kept. */
    @Override
    public void put(K key, V value) {
        if (cachePartitioner != null
                && value instanceof RowData
                && !cachePartitioner.belongsToCurrentSubTask((RowData) value)) {
            return;
        }
        tempCache.put(key, value);
    }

    @Override
    public void remove(K key) {
        tempCache.remove(key);
    }

    @Override
    public long size() {
        return tempCache.size();
    }

    /** Share of get calls that found a value, or 0 before the first get. */
    @Override
    public double hitRate() {
        long total = hitCount + missCount;
        return total == 0 ? 0.0 : (double) hitCount / total;
    }
}
