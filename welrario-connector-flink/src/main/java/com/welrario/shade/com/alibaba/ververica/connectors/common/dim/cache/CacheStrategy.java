package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import java.io.Serializable;

/** How a dimension table is cached: not at all, by an LRU cache, or whole (ALL). */
public class CacheStrategy implements Serializable {

    private static final long serialVersionUID = 1L;

    private enum Kind {
        NONE,
        LRU,
        ALL
    }

    private final Kind kind;
    private final long size;
    private final long ttlMs;
    private final boolean isAllCache;
    private final boolean cacheEmpty;

    private CacheStrategy(Kind kind, long size, long ttlMs, boolean isAllCache, boolean cacheEmpty) {
        this.kind = kind;
        this.size = size;
        this.ttlMs = ttlMs;
        this.isAllCache = isAllCache;
        this.cacheEmpty = cacheEmpty;
    }

    /**
     * An LRU cache of at most size entries, each expiring ttlMs after it was written.
     *
     * @param isAllCache marks an LRU cache that is filled the way an ALL cache is
     * @param cacheEmpty whether lookups that found nothing are cached too
     */
    public static CacheStrategy lru(long size, long ttlMs, boolean isAllCache, boolean cacheEmpty) {
        return new CacheStrategy(Kind.LRU, size, ttlMs, isAllCache, cacheEmpty);
    }

    /** A cache of the whole table, reloaded every ttlMs. */
    public static CacheStrategy all(long ttlMs) {
        return new CacheStrategy(Kind.ALL, Long.MAX_VALUE, ttlMs, true, true);
    }

    /** No caching. */
    public static CacheStrategy none() {
        return new CacheStrategy(Kind.NONE, 0L, 0L, false, false);
    }

    public boolean isNone() {
        return kind == Kind.NONE;
    }

    public boolean isLru() {
        return kind == Kind.LRU;
    }

    public boolean isAll() {
        return kind == Kind.ALL;
    }

    public long getSize() {
        return size;
    }

    public long getTtlMs() {
        return ttlMs;
    }

    public boolean isAllCache() {
        return isAllCache;
    }

    public boolean isCacheEmpty() {
        return cacheEmpty;
    }

    @Override
    public String toString() {
        return kind == Kind.NONE
                ? "CacheStrategy{NONE}"
                : "CacheStrategy{" + kind + ", size=" + size + ", ttlMs=" + ttlMs
                        + ", cacheEmpty=" + cacheEmpty + '}';
    }
}
