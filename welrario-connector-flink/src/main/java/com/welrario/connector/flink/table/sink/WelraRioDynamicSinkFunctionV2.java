/*
 * Turns each incoming row into a stream-load record buffered by a StreamLoadManager created in
 * open. It sends the buffer at every checkpoint and in close, committing a transaction under
 * exactly-once or flushing otherwise. From open until close the function sits in
 * WelraRioDynamicTableSink's shared map under its database and table key. The schema-change
 * listener looks it up there to flush it and take its manager's schema-change lock.
 */
package com.welrario.connector.flink.table.sink;

import com.welrario.connector.flink.row.sink.WelraRioIRowTransformer;
import com.welrario.data.load.stream.StreamLoadManager;
import com.welrario.data.load.stream.StreamLoadUtils;

import java.io.IOException;
import java.util.Arrays;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.sink.RichSinkFunction;
import org.apache.flink.table.data.RowData;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers each transformed row in its StreamLoadManager and hands the buffer to WelraRio at each
 * checkpoint and on close, as its semantic says. While open it is listed in
 * {@link WelraRioDynamicTableSink#getSinkFunctionV2s()}, where the schema-change listener finds it.
 */
public class WelraRioDynamicSinkFunctionV2 extends RichSinkFunction<RowData> implements CheckpointedFunction {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(WelraRioDynamicSinkFunctionV2.class);
    /**
     * Extra last column name added to the load columns when upserts and deletes are supported.
     */
    private static final String OP_COLUMN = "__op";

    private final WelraRioSinkOptions options;
    private final WelraRioIRowTransformer<RowData> rowTransformer;
    private final String[] columnNames;
    private final boolean supportUpsertDelete;
    /**
     * Built in open on the task rather than serialized with the function, and null until then.
     */
    private transient StreamLoadManager streamLoadManager;

    public WelraRioDynamicSinkFunctionV2(WelraRioSinkOptions options, WelraRioIRowTransformer<RowData> rowTransformer,
                                         String[] columnNames, boolean supportUpsertDelete) {
        this.options = options;
        this.rowTransformer = rowTransformer;
        this.supportUpsertDelete = supportUpsertDelete;
        // With a primary key the load columns get the extra op column, so [id, name] becomes [id,
        // name, __op]; invoke passes the same flag to the transformer.
        this.columnNames = supportUpsertDelete ? appendOpColumn(columnNames) : columnNames;
    }

    private static String[] appendOpColumn(String[] columnNames) {
        String[] names = Arrays.copyOf(columnNames, columnNames.length + 1);
        names[columnNames.length] = OP_COLUMN;
        return names;
    }

    @Override
    public void open(Configuration parameters) throws Exception {
        super.open(parameters);
        rowTransformer.setRuntimeContext(getRuntimeContext());
        streamLoadManager = new StreamLoadManager(options.getLoadUrl(), options.getDatabaseName(),
                options.getTableName(), options.getUsername(), options.getPassword(), columnNames);
        WelraRioDynamicTableSink.getSinkFunctionV2s().put(tableKey(), this);
        LOG.info("[WelraRioDynamicSinkFunctionV2] opened for {}", tableKey());
    }

    @Override
    public void invoke(RowData value, Context context) {
        streamLoadManager.write(rowTransformer.transform(value, supportUpsertDelete));
    }

    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        // Flushing inside the snapshot makes the checkpoint wait for the load, and an exception
        // here fails the checkpoint.
        flushBySemantic();
    }

    @Override
    public void initializeState(FunctionInitializationContext context) {
        // Every checkpoint hands the buffer to WelraRio, so there is no state to restore.
    }

    @Override
    public void close() throws Exception {
        try {
            // The manager is null when open failed before creating it, and the finally block still
            // deregisters the function.
            if (streamLoadManager != null) {
                flushBySemantic();
            }
        } finally {
            // The two-argument remove drops the entry only if this instance is still the one
            // mapped, so a function registered later under the same key stays.
            WelraRioDynamicTableSink.getSinkFunctionV2s().remove(tableKey(), this);
            super.close();
        }
    }

    private void flushBySemantic() throws IOException {
        // The constant is compared first, so any semantic other than exactly-once, null included,
        // takes the plain flush.
        if (WelraRioSinkSemantic.EXACTLY_ONCE.equals(options.getSemantic())) {
            flushAndCommitTransaction();
        } else {
            flush();
        }
    }

    private String tableKey() {
        return StreamLoadUtils.getTableUniqueKey(options.getDatabaseName(), options.getTableName());
    }

    public String getDataBase() {
        return options.getDatabaseName();
    }

    /**
     * The schema-change listener also calls this, from its own thread, before it alters the table.
     */
    public void flush() throws IOException {
        streamLoadManager.flush();
    }

    public void flushAndCommitTransaction() throws IOException {
        streamLoadManager.flushAndCommitTransaction();
    }

    public StreamLoadManager getStreamLoadManager() {
        return streamLoadManager;
    }
}
