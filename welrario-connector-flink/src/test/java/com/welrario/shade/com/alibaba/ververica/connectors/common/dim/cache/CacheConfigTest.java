/*
 * Checks how CacheConfig builds its strategy and settings from string options in a Configuration,
 * and how the reload time blacklist text is parsed into epoch-millisecond ranges.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import static com.welrario.shade.com.alibaba.ververica.connectors.common.dim.DimOptions.parseTimeRangeBlacklist;
import static org.junit.jupiter.api.Assertions.*;

import com.welrario.shade.com.alibaba.ververica.connectors.common.exception.InvalidParamException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.Configuration;
import org.junit.jupiter.api.Test;

/** CacheConfig picks its strategy from options, and the reload blacklist is parsed. */
class CacheConfigTest {

    /**
     * Converts a local date-time to epoch milliseconds in the JVM's default zone, so the expected
     * ranges follow the same zone as the parsed ones.
     */
    private static long ms(String t) {
        return LocalDateTime.parse(t).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
    }

    @Test
    void picksLruAllOrNone() {
        Configuration conf = new Configuration();
        assertTrue(CacheConfig.createCacheConfig(conf).getCacheStrategy().isNone());
        // With no cache option set, the two-argument form is expected to take its strategy from
        // the given default.
        assertTrue(CacheConfig.createCacheConfig(conf, "LRU").getCacheStrategy().isLru());
        // The lowercase strategy name is accepted.
        conf.setString("cache", "lru");
        conf.setString("cacheSize", "500");
        conf.setString("cacheTTLMs", "60000");
        conf.setString("cacheEmpty", "false");
        conf.setString("cacheScanLimit", "20");
        // Two ranges separated by a comma; the arrow is accepted with or without surrounding
        // spaces.
        conf.setString("cacheReloadTimeBlackList",
                "2024-01-01 10:00 -> 2024-01-01 11:30, 2024-02-03 00:00->2024-02-03 00:05");
        CacheConfig lru = CacheConfig.createCacheConfig(conf);
        CacheStrategy s = lru.getCacheStrategy();
        assertTrue(s.isLru() && !s.isCacheEmpty() && s.getSize() == 500 && s.getTtlMs() == 60000);
        assertEquals(20, lru.getCacheScanLimit());
        // Each range becomes a Tuple2 of start and end milliseconds, in the order written.
        assertEquals(Arrays.asList(
                Tuple2.of(ms("2024-01-01T10:00"), ms("2024-01-01T11:30")),
                Tuple2.of(ms("2024-02-03T00:00"), ms("2024-02-03T00:05"))),
                lru.getTimeRangeBlacklist());

        // The same options switched to ALL still carry the TTL, scan limit and blacklist.
        conf.setString("cache", "ALL");
        CacheConfig all = CacheConfig.createCacheConfig(conf);
        s = all.getCacheStrategy();
        assertTrue(s.isAll() && s.getTtlMs() == 60000);
        assertEquals(20, all.getCacheScanLimit());
        assertEquals(lru.getTimeRangeBlacklist(), all.getTimeRangeBlacklist());
    }

    @Test
    void blacklistIsEmptyWhenUnsetAndRejectsBadText() {
        // Both null and blank text yield an empty blacklist.
        assertTrue(parseTimeRangeBlacklist(null).isEmpty() && parseTimeRangeBlacklist(" ").isEmpty());
        // The bad forms are a time with no arrow, an end that is not a time, and two arrows. Each
        // must throw InvalidParamException, and the text itself serves as the failure message.
        for (String bad : new String[] {"2024-01-01 10:00", "2024-01-01 10:00 -> soon",
                "a -> b -> c"}) {
            assertThrows(InvalidParamException.class, () -> parseTimeRangeBlacklist(bad), bad);
        }
    }
}
