/*
 * Collects rows for a key into a list in tempCache, keeping only the rows this subtask owns when a
 * partitioner is set. Rows are stored as given.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.data.RowData;

/** A cache use full joined rows to construct list as value object. */
public class ListAllCache extends AllCache<Object, List<RowData>> {

    @Override
    public void append(Object key, List<RowData> valList) throws Exception {
        List<RowData> cache = null;
        for (RowData value : valList) {
            if (cachePartitioner != null && !cachePartitioner.belongsToCurrentSubTask(value)) {
                continue;
            }

            // The list is looked up once and then reused, so an empty or fully filtered valList
            // adds no entry.
            if (cache == null) {
                cache = tempCache.computeIfAbsent(key, k -> new ArrayList<>());
            }
            cache.add(value);
        }
    }
}
