/*
 * Holds a dimension table's cache strategy, its reload time blacklist and its scan limit, and
 * builds them from table options. The cache type comes from the cache type option when that option
 * is set, and otherwise from the given default. LRU and ALL read their sizes, TTL, blacklist and
 * scan limit from the options, and any other type yields a config that does no caching.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import com.welrario.shade.com.alibaba.ververica.connectors.common.dim.DimOptions;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ReadableConfig;

/** Configuration for cache. */
public class CacheConfig implements Serializable {

    private static final long serialVersionUID = 1986405660759746166L;

    private final CacheStrategy cacheStrategy;

    /**
     * These are pairs of longs parsed by DimOptions.parseTimeRangeBlacklist from the reload
     * blacklist option.
     */
    private final List<Tuple2<Long, Long>> timeRangeBlacklist;

    private final int cacheScanLimit;

    public CacheConfig(
            CacheStrategy cacheStrategy,
            List<Tuple2<Long, Long>> timeRangeBlacklist,
            int cacheScanLimit) {
        this.cacheStrategy = cacheStrategy;
        this.timeRangeBlacklist = timeRangeBlacklist;
        this.cacheScanLimit = cacheScanLimit;
    }

    /**
     * Strategy-only form, used on the no-cache path, with an empty blacklist and a scan limit of
     * -1.
     */
    public CacheConfig(CacheStrategy cacheStrategy) {
        this.cacheStrategy = cacheStrategy;
        this.timeRangeBlacklist = Collections.emptyList();
        this.cacheScanLimit = -1;
    }

    public CacheStrategy getCacheStrategy() {
        return cacheStrategy;
    }

    public List<Tuple2<Long, Long>> getTimeRangeBlacklist() {
        return timeRangeBlacklist;
    }

    public int getCacheScanLimit() {
        return cacheScanLimit;
    }

    /**
     * Uses the cache type option's own default as the fallback type.
     */
    public static CacheConfig createCacheConfig(ReadableConfig config) {
        return createCacheConfig(config, DimOptions.CACHE_TYPE.defaultValue());
    }

    public static CacheConfig createCacheConfig(ReadableConfig config, String defaultType) {
        String cacheType = defaultType;
        // getOptional tells an explicitly set option apart from its default, so only an explicit
        // setting overrides defaultType.
        if (config.getOptional(DimOptions.CACHE_TYPE).isPresent()) {
            cacheType = config.get(DimOptions.CACHE_TYPE);
        }

        // Matching ignores case, so "lru" and "Lru" both select LRU.
        if (cacheType.equalsIgnoreCase("LRU")) {
            return new CacheConfig(
                    CacheStrategy.lru(
                            config.get(DimOptions.MAX_CACHE_SIZE),
                            config.get(DimOptions.CACHE_TTL),
                            false,
                            config.get(DimOptions.CACHE_EMPTY)),
                    DimOptions.parseTimeRangeBlacklist(
                            config.get(DimOptions.CACHE_RELOAD_TIME_BLACKLIST)),
                    config.get(DimOptions.CACHE_SCAN_LIMIT));
        } else if (cacheType.equalsIgnoreCase("ALL")) {
            // ALL reads the TTL, the reload blacklist and the scan limit.
            return new CacheConfig(
                    CacheStrategy.all(config.get(DimOptions.CACHE_TTL)),
                    DimOptions.parseTimeRangeBlacklist(
                            config.get(DimOptions.CACHE_RELOAD_TIME_BLACKLIST)),
                    config.get(DimOptions.CACHE_SCAN_LIMIT));
        } else {
            // Any other type, for example "none" or a misspelling, lands here without error, which
            // leaves the blacklist empty and the scan limit at -1.
            return new CacheConfig(CacheStrategy.none());
        }
    }
}
