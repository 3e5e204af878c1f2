/*
 * Drives the shaded common library the way a connector would. It reads the cache strategy and
 * converter class from a Configuration and loads the converter by class name. It then fills a
 * partitioned BinaryAllCache and a ListAllCache with four rows each and reads them back. The class
 * itself is the converter, rendering a row as id=name. The binary cache keeps only even ids, so
 * lookups for odd ids return null and print as belonging to another subtask.
 */
package com.welrario.shade.com.alibaba.ververica.connectors.common;

import com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache.BinaryAllCache;
import com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache.CacheConfig;
import com.welrario.shade.com.alibaba.ververica.connectors.common.dim.cache.ListAllCache;
import com.welrario.shade.com.alibaba.ververica.connectors.common.sink.converter.RecordConverter;
import com.welrario.shade.com.alibaba.ververica.connectors.common.sink.converter.RecordConverterUtil;
import com.welrario.shade.com.alibaba.ververica.connectors.common.table.VervericaTableOptions;

import java.util.Collections;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.runtime.typeutils.RowDataSerializer;
import org.apache.flink.table.types.logical.IntType;
import org.apache.flink.table.types.logical.VarCharType;

/** Uses the library as a connector would; it is also the record converter it names. */
public class CommonLibraryExample implements RecordConverter<RowData, String> {

    /**
     * Reads field 0 as an int and field 1 as a string, so rows must have that layout.
     */
    public String convert(RowData row) {
        return row.getInt(0) + "=" + row.getString(1);
    }

    private static GenericRowData row(int id, String name) {
        return GenericRowData.of(id, StringData.fromString(name));
    }

    public static void main(String[] args) throws Exception {
        Configuration options = new Configuration();
        // The cache strategy comes from the "cache" key, so LRU is printed.
        options.setString("cache", "LRU");
        options.set(VervericaTableOptions.CONVERTER_CLASS, CommonLibraryExample.class.getName());
        System.out.println(CacheConfig.createCacheConfig(options).getCacheStrategy());
        // Loads a converter from the class name stored in the options, using this class's loader.
        RecordConverter<RowData, String> text =
                RecordConverterUtil.getRecordConverter(options, CommonLibraryExample.class.getClassLoader());

        // Keyed by (id, name); this subtask keeps only rows with an even id.
        RowDataSerializer ser = new RowDataSerializer(new IntType(), new VarCharType());
        // Keys and values are both (INT, VARCHAR), so one serializer serves both.
        BinaryAllCache all = new BinaryAllCache(ser, ser);
        // The cache is initialized before the partitioner is set and before any put.
        all.initialize();
        all.setCachePartitioner(r -> r.getInt(0) % 2 == 0);
        ListAllCache lists = new ListAllCache();
        lists.initialize();
        for (int id = 1; id <= 4; id++) {
            // copy detaches the key from the serializer's reused row; without it, the next
            // toBinaryRow would overwrite a stored key.
            all.put(ser.toBinaryRow(row(id, "user" + id)).copy(), row(id, "city" + id));
            lists.append("team", Collections.singletonList(row(id, "user" + id)));
        }
        for (int id = 1; id <= 4; id++) {
            // The lookup key is only used for this call, so it needs no copy.
            RowData hit = all.get(ser.toBinaryRow(row(id, "user" + id)));
            System.out.println("user" + id + ": " + (hit == null ? "other subtask" : text.convert(hit)));
        }
        System.out.println("team: " + lists.get("team"));
    }
}
