/*
 * Serializable value object carrying the reload time blacklist, the scan limit and a TTL in
 * milliseconds. Its equality, hash and text form are all built from these three fields.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.reload;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import org.apache.flink.api.java.tuple.Tuple2;

/** Configurations for cache all. */
public class CacheAllReloadConf implements Serializable {

    private static final long serialVersionUID = -84739137941302L;
    public List<Tuple2<Long, Long>> timeRangeBlackList;
    public int scanLimit;
    public long ttlMs;

    public CacheAllReloadConf(List<Tuple2<Long, Long>> timeRangeBlackList, int scanLimit, long ttlMs) {
        this.timeRangeBlackList = timeRangeBlackList;
        this.scanLimit = scanLimit;
        this.ttlMs = ttlMs;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check means a subclass instance never equals a base instance, unlike an
        // instanceof check.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CacheAllReloadConf that = (CacheAllReloadConf) o;
        // Objects.equals treats two null blacklists as equal, and it compares the list elements in
        // order.
        return scanLimit == that.scanLimit
                && ttlMs == that.ttlMs
                && Objects.equals(timeRangeBlackList, that.timeRangeBlackList);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, so equal objects share a hash.
        return Objects.hash(timeRangeBlackList, scanLimit, ttlMs);
    }

    @Override
    public String toString() {
        return "CacheAllReloadConf{"
                + "timeRangeBlackList="
                + timeRangeBlackList
                + ", scanLimit="
                + scanLimit
                + ", ttlMs="
                + ttlMs
                + '}';
    }
}
