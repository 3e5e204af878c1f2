/*
 * Exercises the three all-caches with rows of (INT, VARCHAR). Each test prepares its cache through
 * init, which installs a partitioner that keeps even ids, then stores rows and checks what comes
 * back. Values carry a long padded string so that the binary caches spread them over several
 * pages. The binary caches are given keys either as the serializer's reused BinaryRowData or as
 * plain GenericRowData, and every lookup uses a BinaryRowData key.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.binary.BinaryRowData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.VarCharType;
import org.junit.jupiter.api.Test;

/** The all-caches keep, append and partition rows (even ids are ours) and give them back. */
class AllCacheTest {

    /**
     * One serializer for keys and values of (INT, VARCHAR).
     */
    private static final RowDataSerializer SER = new RowDataSerializer(new IntType(), new VarCharType());
    /** Makes the rows fill several 32 KiB pages. */
    private static final String PAD = "a text long enough to be stored out of line ";

    private static GenericRowData row(int id) {
        return GenericRowData.of(id, StringData.fromString(PAD + id));
    }

    private static GenericRowData plainKey(int id) {
        return GenericRowData.of(id, StringData.fromString("k" + id));
    }

    /** The serializer's one reused row, so each call overwrites the last key. */
    private static BinaryRowData key(int id) {
        return SER.toBinaryRow(plainKey(id));
    }

    /**
     * The partitioner tests field 0, which in every row here is the id.
     */
    private static <C extends AllCache<?, ?>> C init(C cache) {
        cache.initialize();
        cache.setCachePartitioner(row -> row.getInt(0) % 2 == 0);
        return cache;
    }

    private static void assertBinaryRow(int id, RowData actual) {
        assertTrue(actual instanceof BinaryRowData);
        assertEquals(id, actual.getInt(0));
        assertEquals(PAD + id, actual.getString(1).toString());
    }

    @Test
    void listAllCacheAppendsOwnRowsAndCountsHits() throws Exception {
        ListAllCache cache = init(new ListAllCache());
        // Under k, row 3 is dropped by the partitioner and rows 2 and 4 are kept in append order.
        // The only row under odd is dropped, so that key is expected to be absent.
        cache.append("k", Arrays.asList(row(2), row(3)));
        cache.append("k", Collections.singletonList(row(4)));
        cache.append("odd", Collections.singletonList(row(5)));
        cache.put("list", Collections.singletonList(row(5)));

        assertEquals(Arrays.asList(row(2), row(4)), cache.get("k"));
        assertNull(cache.get("odd"));
        // A size of 2 counts the keys k and list; the row under list was stored by put even though
        // its id is odd.
        assertEquals(2, cache.size());
        cache.remove("list");
        assertNull(cache.get("list"));
        // Of the three get calls, only k hit, while odd and list missed, giving 1/3.
        assertEquals(1.0 / 3, cache.hitRate());
    }

    @Test
    void binaryAllCacheKeepsOwnRowsAcrossPages() {
        BinaryAllCache cache = init(new BinaryAllCache(SER, SER));
        for (int i = 0; i < 2000; i++) {
            // Even ids are kept, giving 1000 entries. The reused key is passed without copy, so
            // the test expects the cache to keep its own copy of each key.
            cache.put(i % 4 == 0 ? key(i) : plainKey(i), row(i));
        }
        assertEquals(1000, cache.size());
        for (int i = 0; i < 2000; i++) {
            if (i % 2 == 0) {
                // Rows stored under GenericRowData keys are found with binary keys, so keys are
                // expected to match by content across row kinds.
                assertBinaryRow(i, cache.get(key(i)));
            } else {
                assertNull(cache.get(key(i)));
            }
        }
    }

    @Test
    void binaryListAllCacheAppendsUnderEqualKeys() throws Exception {
        BinaryListAllCache cache = init(new BinaryListAllCache(SER, SER));
        for (int i = 0; i < 1000; i++) {
            // Ten distinct keys receive 100 appends each. Only the even value 2i is kept from each
            // pair.
            cache.append(key(i % 10), Arrays.asList(row(2 * i), row(2 * i + 1)));
        }
        // Row 1 is odd and filtered out, so key 99 adds no entry and the size stays 10.
        cache.append(key(99).copy(), Collections.singletonList(row(1)));
        assertEquals(10, cache.size());
        List<RowData> rows = cache.get(key(3));
        assertEquals(100, rows.size());
        for (int j = 0; j < 100; j++) {
            // Key 3 receives i = 3, 13, 23, and so on, so its rows are ids 6, 26, 46 in append
            // order.
            assertBinaryRow(2 * (3 + 10 * j), rows.get(j));
        }
    }
}
