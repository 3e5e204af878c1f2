/*
 * Declares the Flink ConfigOptions that pick and tune a dimension table's lookup cache, and turns
 * the cacheReloadTimeBlackList text into start and end epoch-millisecond pairs.
 * parseTimeRangeBlacklist splits the text at commas and each range at '->', then toMillis parses
 * each end with the shared minute-precision formatter; a malformed range or time ends in
 * InvalidParamException naming the option key.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim;

import com.welrario.shade.com.alibaba.ververica.connectors.common.exception.InvalidParamException;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;

/** Options of dimension table lookups and their cache. */
public class DimOptions {

    public static final ConfigOption<String> CACHE_TYPE =
            ConfigOptions.key("cache")
                    .stringType()
                    .defaultValue("None")
                    .withDescription("Cache type of the dimension table: None, LRU or ALL.");

    public static final ConfigOption<Long> MAX_CACHE_SIZE =
            ConfigOptions.key("cacheSize")
                    .longType()
                    .defaultValue(10000L)
                    .withDescription("Maximum number of entries of an LRU cache.");

    public static final ConfigOption<Long> CACHE_TTL =
            ConfigOptions.key("cacheTTLMs")
                    .longType()
                    .defaultValue(Long.MAX_VALUE)
                    .withDescription(
                            "LRU: time in ms after which an entry expires. ALL: reload interval in ms.");

    public static final ConfigOption<Boolean> CACHE_EMPTY =
            ConfigOptions.key("cacheEmpty")
                    .booleanType()
                    .defaultValue(true)
                    .withDescription("Whether lookups that found nothing are cached too.");

    /**
     * No default, so an unset option reads as null, which parseTimeRangeBlacklist returns as an
     * empty list.
     */
    public static final ConfigOption<String> CACHE_RELOAD_TIME_BLACKLIST =
            ConfigOptions.key("cacheReloadTimeBlackList")
                    .stringType()
                    .noDefaultValue()
                    .withDescription(
                            "Comma-separated time ranges without cache reload, "
                                    + "e.g. '2017-10-24 14:00 -> 2017-10-24 15:00'.");

    public static final ConfigOption<Integer> CACHE_SCAN_LIMIT =
            ConfigOptions.key("cacheScanLimit")
                    .intType()
                    .defaultValue(-1)
                    .withDescription("Rows read per scan when loading the cache; -1 means no limit.");

    /**
     * Minute precision on a 24-hour clock: '09:30' parses, while '9:30' or a value with seconds
     * fails in toMillis.
     */
    private static final DateTimeFormatter TIME_FORMAT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    /**
     * Parses 'yyyy-MM-dd HH:mm -> yyyy-MM-dd HH:mm' ranges, separated by commas, into start and end
     * epoch milliseconds in the system default time zone. Null or blank text gives an empty list.
     *
     * @throws InvalidParamException if a range is malformed
     */
    public static List<Tuple2<Long, Long>> parseTimeRangeBlacklist(String blacklist) {
        List<Tuple2<Long, Long>> ranges = new ArrayList<>();
        if (blacklist == null || blacklist.trim().isEmpty()) {
            return ranges;
        }
        // The text is split at commas before arrows, so 'a -> b, c -> d' gives two ranges and no
        // time may contain a comma.
        for (String range : blacklist.split(",")) {
            // Skipping blank pieces lets a trailing comma or ', ,' pass without error.
            if (range.trim().isEmpty()) {
                continue;
            }
            String[] ends = range.split("->");
            // A piece without '->' splits into one part and one with three times between two
            // arrows into three; both fail here.
            if (ends.length != 2) {
                throw new InvalidParamException(
                        "Invalid time range '" + range.trim() + "' in "
                                + CACHE_RELOAD_TIME_BLACKLIST.key()
                                + ", expected 'yyyy-MM-dd HH:mm -> yyyy-MM-dd HH:mm'.");
            }
            // Each end is converted on its own, so a bad time is named by itself in the toMillis
            // error.
            ranges.add(Tuple2.of(toMillis(ends[0]), toMillis(ends[1])));
        }
        return ranges;
    }

    private static long toMillis(String time) {
        try {
            // Trimming lets spaces around '->' and commas pass; the local time is then placed in
            // the JVM's default zone, so the same text gives different milliseconds on hosts in
            // different zones.
            return LocalDateTime.parse(time.trim(), TIME_FORMAT)
                    .atZone(ZoneId.systemDefault())
                    .toInstant()
                    .toEpochMilli();
        } catch (DateTimeParseException e) {
            throw new InvalidParamException(
                    "Invalid time '" + time.trim() + "' in " + CACHE_RELOAD_TIME_BLACKLIST.key()
                            + ", expected 'yyyy-MM-dd HH:mm'.");
        }
    }
}
