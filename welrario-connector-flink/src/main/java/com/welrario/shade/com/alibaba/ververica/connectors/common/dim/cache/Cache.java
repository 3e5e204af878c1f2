package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

/**
 * A cache of dimension table.
 *
 * @param <K> The key type.
 * @param <V> The value type.
 */
public interface Cache<K, V> {

    /**
     * Fetches a value from cache. If the value does not exist in cache, returns null.
     *
     * @param key The key of required value.
     * @return The value in cache, or null if no such value exists.
     */
    V get(K key);

    /**
     * Puts a value into the cache.
     *
     * @param key The key.
     * @param value The value.
     */
    void put(K key, V value);

    /**
     * 追加一个数据，这个方法通常用在value是一个集合的情况中，如果出现多个value的情况，则追加到原有的value集合中
     *
     * @param key 数据的key
     * @param value 数据
     */
    default void append(K key, V value) throws Exception {
        // The default replaces the value through put. Implementations whose value is a collection
        // override this so that new rows are added to the existing one.
        put(key, value);
    }

    /**
     * Removes a value from the cache.
     *
     * @param key The key of the entry.
     */
    void remove(K key);

    /**
     * Returns the number of items in the cache.
     *
     * @return The number of items in the cache.
     */
    long size();

    /**
     * 当前缓存中的命中率
     *
     * @return 缓存命中率
     */
    double hitRate();
}
