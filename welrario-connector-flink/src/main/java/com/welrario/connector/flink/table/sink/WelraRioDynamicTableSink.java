/*
 * Table sink that builds a row transformer from the resolved physical schema for each job and
 * wraps it, with the field names, in a WelraRioDynamicSinkFunctionV2. A declared primary key
 * decides both the accepted changelog and whether that function adds the op column. The static map
 * holds the open sink functions so the schema-change listener can reach them.
 */
package com.welrario.connector.flink.table.sink;

import com.welrario.connector.flink.row.sink.WelraRioTableRowTransformer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.catalog.ResolvedSchema;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.table.connector.sink.DynamicTableSink;
import org.apache.flink.table.connector.sink.SinkFunctionProvider;
import org.apache.flink.table.data.RowData;

/**
 * Writes a table's rows to WelraRio by stream load. Inserts only; with a primary key also updates
 * and deletes.
 */
public class WelraRioDynamicTableSink implements DynamicTableSink {

    /**
     * Each open sink function under StreamLoadUtils.getTableUniqueKey(database, table).
     */
    private static final Map<String, WelraRioDynamicSinkFunctionV2> SINK_FUNCTION_V2S = new ConcurrentHashMap<>();

    private final WelraRioSinkOptions options;
    private final ResolvedSchema schema;

    public WelraRioDynamicTableSink(WelraRioSinkOptions options, ResolvedSchema schema) {
        this.options = options;
        this.schema = schema;
    }

    public static Map<String, WelraRioDynamicSinkFunctionV2> getSinkFunctionV2s() {
        return SINK_FUNCTION_V2S;
    }

    private boolean supportUpsertDelete() {
        // Upsert and delete handling depend only on whether a primary key is declared, not on
        // which columns it covers.
        return schema.getPrimaryKey().isPresent();
    }

    @Override
    public ChangelogMode getChangelogMode(ChangelogMode requestedMode) {
        // The requested mode is ignored; upsert mode accepts inserts, update-afters and deletes.
        return supportUpsertDelete() ? ChangelogMode.upsert() : ChangelogMode.insertOnly();
    }

    @Override
    public SinkRuntimeProvider getSinkRuntimeProvider(Context context) {
        WelraRioTableRowTransformer transformer = new WelraRioTableRowTransformer(
                context.<RowData>createTypeInformation(schema.toPhysicalRowDataType()));
        TableSchema tableSchema = TableSchema.fromResolvedSchema(schema);
        transformer.setTableSchema(tableSchema);
        // The field names and the transformer's schema both come from the same TableSchema, so
        // their column order matches.
        return SinkFunctionProvider.of(new WelraRioDynamicSinkFunctionV2(
                options, transformer, tableSchema.getFieldNames(), supportUpsertDelete()));
    }

    @Override
    public DynamicTableSink copy() {
        // The copy shares the same options and schema objects.
        return new WelraRioDynamicTableSink(options, schema);
    }

    @Override
    public String asSummaryString() {
        return "WelraRio";
    }
}
