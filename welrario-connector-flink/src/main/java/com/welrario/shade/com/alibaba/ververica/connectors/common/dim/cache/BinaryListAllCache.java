/*
 * Groups several rows under one key as a list of binary rows. Rows that another subtask owns are
 * skipped. Each kept row is serialized into the shared pages and then added to the key's list in
 * tempCache.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.data.RowData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;

/** A cache use full joined rows to construct binary row data as value object. */
public class BinaryListAllCache extends BinaryAllCacheBase<List<RowData>> {

    public BinaryListAllCache(RowDataSerializer keySer, RowDataSerializer valSer) {
        super(keySer, valSer);
    }

    @Override
    public void append(Object key, List<RowData> valList) throws Exception {
        List<RowData> cache = null;
        for (RowData value : valList) {
            if (cachePartitioner != null && !cachePartitioner.belongsToCurrentSubTask(value)) {
                continue;
            }
            // 序列化为二进制
            if (keySer.getArity() > 1) {
                // The key is converted only on the first kept row, and the later rows reuse it. If
                // valList is empty or every row is filtered out, the key is never converted and no
                // list entry is created.
                if (cache == null) {
                    key = keyToBinary((RowData) key);
                }
            }
            value = valToBinary(value);

            if (cache == null) {
                cache = tempCache.computeIfAbsent(key, k -> new ArrayList<>());
            }
            cache.add(value);
        }
    }
}
