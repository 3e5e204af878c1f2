/*
 * Loads rows into an all-rows cache as binary rows. Rows that another subtask owns are dropped
 * when a partitioner is set. Multi-column keys and every value are serialized into the shared
 * memory pages, and the results go into tempCache.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import java.io.IOException;

import org.apache.flink.table.api.TableException;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;

/** A cache use full joined rows to construct binary row data as value object. */
public class BinaryAllCache extends BinaryAllCacheBase<RowData> {

    public BinaryAllCache(RowDataSerializer keySer, RowDataSerializer valSer) {
        super(keySer, valSer);
    }

    @Override
    public void put(Object key, RowData value) {
        if (cachePartitioner != null && !cachePartitioner.belongsToCurrentSubTask(value)) {
            return;
        }

        // 序列化为二进制
        try {
            // Single-field keys are stored as given, and only keys with more than one field are
            // copied to binary form.
            if (keySer.getArity() > 1) {
                key = keyToBinary((RowData) key);
            }

            value = valToBinary(value);
        } catch (IOException e) {
            // The serialization IOException becomes an unchecked TableException, so put needs no
            // throws clause.
            throw new TableException("Failing to load data into cache.");
        }

        tempCache.put(key, value);
    }
}
