/*
 * Applies Flink schema-change events to a WelraRio table by sending ALTER TABLE statements through
 * a client built from the sink's JDBC options. Add-column events add only the columns that the
 * stored table lacks, or whose stored type would need a cast. Modify-type events change each
 * column whose mapped WelraRio type differs and can be transferred from both the event's original
 * type and the stored type. For the v2 sink, each handler first flushes the registered sink
 * function for this database and table (committing under exactly-once). It then holds that
 * function's schema-change lock until its DDL work ends. Every DDL waits for its alter job;
 * failures are retried after a growing pause and end in a RuntimeException.
 */
package com.welrario.connector.flink.table.sink.listener;

import com.welrario.connector.flink.catalog.Column;
import com.welrario.connector.flink.catalog.WelraRioTableSchema;
import com.welrario.connector.flink.client.AlterJob;
import com.welrario.connector.flink.client.WelraRioClient;
import com.welrario.connector.flink.client.exception.WelraRioClientException;
import com.welrario.connector.flink.table.sink.WelraRioDynamicSinkFunctionV2;
import com.welrario.connector.flink.table.sink.WelraRioDynamicTableSink;
import com.welrario.connector.flink.table.sink.WelraRioSinkOptions;
import com.welrario.connector.flink.table.sink.WelraRioSinkSemantic;
import com.welrario.connector.flink.utils.JDBCUtils;
import com.welrario.connector.flink.utils.SchemaUtils;
import com.welrario.connector.flink.utils.WelraRioTypeUtil;
import com.welrario.data.load.stream.StreamLoadUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.stream.Collectors;

import org.apache.flink.table.api.Schema;
import org.apache.flink.table.connector.sink.evolution.AlterTableAddColumnEvent;
import org.apache.flink.table.connector.sink.evolution.AlterTableModifyColumnTypeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeListener;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.utils.LogicalTypeCasts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WelraRioSchemaChangeListener implements SchemaChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(WelraRioSchemaChangeListener.class);

    /**
     * Used in two ways: handleAddColumn makes MAX_RETRIES attempts (4), while
     * retryingExecuteDDLAndGetJob makes MAX_RETRIES + 1 attempts (5).
     */
    private static final int MAX_RETRIES = 4;

    /**
     * Source of the table name, database name, sink version and semantic used by every handler;
     * the table name goes unqualified into each DDL.
     */
    private final WelraRioSinkOptions options;

    public WelraRioSchemaChangeListener(WelraRioSinkOptions options) {
        this.options = options;
    }

    /**
     * Dispatches by the event's runtime class; any event other than add-column or
     * modify-column-type is rejected with an exception.
     */
    @Override
    public void onTableChanged(SchemaChangeEvent schemaChangeEvent) {
        if (schemaChangeEvent instanceof AlterTableAddColumnEvent) {
            handleAddColumn((AlterTableAddColumnEvent) schemaChangeEvent);
        } else if (schemaChangeEvent instanceof AlterTableModifyColumnTypeEvent) {
            handleModifyColumn((AlterTableModifyColumnTypeEvent) schemaChangeEvent);
        } else {
            throw new UnsupportedOperationException(String.format("Current only supports add column event, the schema change event is %s.", schemaChangeEvent.toString()));
        }
    }

    /**
     * Pushes buffered rows to WelraRio before the schema changes, so rows written under the old
     * schema are loaded first. Any exception, including a missing registry entry, is only logged,
     * and the schema change still goes ahead.
     */
    private void flushData(WelraRioSinkOptions options) {
        try {
            // Sink functions are registered in a static map keyed by the database and table pair.
            WelraRioDynamicSinkFunctionV2 functionV2 = WelraRioDynamicTableSink.getSinkFunctionV2s().get(StreamLoadUtils.getTableUniqueKey(options.getDatabaseName(), options.getTableName()));
            if (options.getDatabaseName().equalsIgnoreCase(functionV2.getDataBase())) {
                if (WelraRioSinkSemantic.EXACTLY_ONCE.equals(options.getSemantic())) {
                    functionV2.flushAndCommitTransaction();
                } else {
                    functionV2.flush();
                }
            }
        } catch (Exception e) {
            LOG.error("Schema change flushData failed!", e);
        }
    }

    /**
     * Reads the live table schema and maps each column name to its Flink type; every converted
     * column is cast to a physical column, so the converted schema must contain only those.
     */
    private Map<String, DataType> getTableAllColumns(WelraRioClient client, String tableName, String database) throws WelraRioClientException {
        Schema schema = SchemaUtils.convertToFlinkSchema(client.getTableSchemaByTableAndDBName(tableName, database));

        Map<String, DataType> columns = new HashMap<>();
        schema.getColumns().forEach(c -> columns.put(c.getName(), (DataType) ((Schema.UnresolvedPhysicalColumn) c).getDataType()));
        return columns;
    }

    /**
     * Returns the added columns that still need DDL. A column is dropped only if the table already
     * has that name and its inferred type converts to the stored type without a cast.
     */
    private List<ColumnSpec> checkAddedColumns(Map<String, DataType> tableColumns, List<ColumnSpec> addedColumnSpecs) {
        Schema.Builder builder = Schema.newBuilder();
        addedColumnSpecs.forEach(c -> builder.column(c.getName(), c.getDataType()));
        Schema inferredSchema = SchemaUtils.inferTableSchema(builder.build());
        List<Schema.UnresolvedColumn> columns = inferredSchema.getColumns();

        List<ColumnSpec> result = new ArrayList<>();
        for (Schema.UnresolvedColumn c : columns) {
            String columnName = c.getName();
            DataType inferredType = (DataType) ((Schema.UnresolvedPhysicalColumn) c).getDataType();

            // Both types are made nullable before comparing, so nullability alone never forces a
            // re-add. For example, an added INT against a stored INT NOT NULL is skipped.
            if (tableColumns.containsKey(columnName) && LogicalTypeCasts.supportsAvoidingCast(
                    inferredType.getLogicalType().copy(true),
                    tableColumns.get(columnName).getLogicalType().copy(true))) {
                continue;
            }
            result.add(ColumnSpec.of(columnName, inferredType));
        }
        return result;
    }

    /**
     * A job without an id means no DDL is in flight yet, so the DDL is sent. A job kept from an
     * earlier attempt is only waited on again, which avoids sending the same ALTER twice.
     */
    private AlterJob executeDdlSync(WelraRioClient client, List<ColumnSpec> filteredColumnSpecs, AlterJob job) throws WelraRioClientException {
        if (null == job.getJobId() || job.getJobId().isEmpty()) {
            String ddl = getAddColumnsDdl(options.getTableName(), filteredColumnSpecs);
            job = client.executeDDLAndGetJob(ddl, options.getTableName());
        }
        return client.waitForAlterTaskFinishedUntilTimeOut(job);
    }

    /**
     * Joins one clause per column with commas, e.g. columns a and b give "ALTER TABLE t ADD COLUMN
     * `a` <type> NULL,ADD COLUMN `b` <type> NULL"; every added column is nullable.
     */
    private String getAddColumnsDdl(String tableName, List<ColumnSpec> filteredColumnSpecs) {
        String addColumnsDdl = filteredColumnSpecs.stream()
                .map(c -> String.format("ADD COLUMN %s %s NULL", quoteIdentifier(c.getName()), WelraRioTypeUtil.toWelraRioType(c.getDataType())))
                .collect(Collectors.joining(","));
        return String.format("ALTER TABLE %s %s", tableName, addColumnsDdl);
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, e.g. a`b becomes `a``b`.
     */
    private static String quoteIdentifier(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    private String getModifyColumnDdl(String tableName, String columnName, String newColumnType) {
        return String.format("ALTER TABLE %s MODIFY COLUMN %s %s", tableName, columnName, newColumnType);
    }

    /**
     * Sends the DDL and waits for its job, with up to MAX_RETRIES + 1 attempts. A job that ends in
     * any state but FINISHED counts as a failure, and every attempt sends the DDL again.
     */
    private void retryingExecuteDDLAndGetJob(String ddl) {
        AlterJob job;
        for (int i = 0; i <= MAX_RETRIES; i++) {
            // Each attempt opens a new client, and try-with-resources closes it even when the
            // attempt throws.
            try (WelraRioClient client = new WelraRioClient(JDBCUtils.getJDBCOptions(options))) {
                job = client.executeDDLAndGetJob(ddl, options.getTableName());
                job = client.waitForAlterTaskFinishedUntilTimeOut(job);
                if (AlterJob.AlterJobState.FINISHED == job.getState()) {
                    return;
                }
                throw new WelraRioClientException(String.format("Alter job %s of ddl %s ended as %s.", job.getJobId(), ddl, job.getState()));
            } catch (Exception e) {
                LOG.error("RetryingExecuteDDLAndGetJob: failed to execute ddl {}, retry times = {}.", ddl, i, e);
                if (i == MAX_RETRIES) {
                    throw new RuntimeException(String.format("Failed to execute ddl %s, retry more than %d times.", ddl, MAX_RETRIES), e);
                }
                try {
                    // The pause grows linearly: 0 ms after the first failure, then 1 s, 2 s and 3
                    // s.
                    Thread.sleep(1000 * i);
                } catch (InterruptedException ie) {
                    throw new RuntimeException(ie);
                }
            }
        }

    }

    /**
     * Works under the schema-change lock, taken after the flush, so stream loading cannot run
     * while columns are added. The lock is released in the finally block on every exit path.
     */
    private void handleAddColumn(AlterTableAddColumnEvent alterTableAddColumnEvent) {
        Lock lock = null;
        if (options.getSinkVersion().equalsIgnoreCase("v2")) {
            flushData(options);
            lock = WelraRioDynamicTableSink.getSinkFunctionV2s().get(StreamLoadUtils.getTableUniqueKey(options.getDatabaseName(), options.getTableName())).getStreamLoadManager().getSchemaChangeLock();
            LOG.info("handleAddColumn try get lock.{}", lock.toString());
            lock.lock();
            LOG.info("handleAddColumn get lock.{}, thread {}", lock, Thread.currentThread().getName());
        }

        try {
            List<ColumnSpec> addedColumnSpecs = alterTableAddColumnEvent.getAddedColumns();
            // A single job object carries across attempts so that a job still running is waited on
            // rather than resubmitted.
            AlterJob job = new AlterJob();
            job.setTableName(options.getTableName());

            for (int tryTime = 0; tryTime < MAX_RETRIES; ++tryTime) {
                // The table schema is read again on each attempt, so columns added by an earlier
                // attempt are filtered out.
                try (WelraRioClient client = new WelraRioClient(JDBCUtils.getJDBCOptions(options))) {
                    Map<String, DataType> tableColumns = getTableAllColumns(client, options.getTableName(), options.getDatabaseName());
                    List<ColumnSpec> filteredColumnSpecs = checkAddedColumns(tableColumns, addedColumnSpecs);

                    if (filteredColumnSpecs.isEmpty()) {
                        LOG.info("All added columns {} already exist in welraRio table {}", addedColumnSpecs, options.getTableName());
                        // Returning inside the try still runs the finally block, so the lock is
                        // released.
                        return;
                    }

                    job = executeDdlSync(client, filteredColumnSpecs, job);
                    if (AlterJob.AlterJobState.FINISHED == job.getState()) {
                        break;
                    }
                    if (AlterJob.AlterJobState.CANCELLED == job.getState()) {
                        // re-execute ddl
                        job = new AlterJob();
                    }
                    // Reached when the job is neither finished nor cancelled; the job keeps its
                    // id, so the next attempt waits on it again.
                    throw new WelraRioClientException(String.format("Alter job of adding columns %s to welrario table %s did not finish.", filteredColumnSpecs, options.getTableName()));
                } catch (Exception e) {
                    LOG.error("Add columns {} to welrario table {} occur exception, retry times = {}.", addedColumnSpecs, options.getTableName(), tryTime, e);

                    // An attempt whose job does not finish ends here too. With tryTime 0..3, the
                    // throw happens on the fourth failure.
                    if (tryTime >= MAX_RETRIES - 1) {
                        throw new RuntimeException(String.format("Add columns %s to welrario table %s failed, retry more than max retry times %s.", addedColumnSpecs, options.getTableName(), MAX_RETRIES), e);
                    }
                    try {
                        // Same linear pause as above: 0 ms, then 1 s, then 2 s before the last
                        // attempt.
                        Thread.sleep(1000 * tryTime);
                    } catch (InterruptedException ie) {
                        throw new RuntimeException(ie);
                    }
                }
            }
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Handles each column separately while holding the same lock. A failed DDL stops the loop, but
     * columns changed before it stay changed.
     */
    private void handleModifyColumn(AlterTableModifyColumnTypeEvent alterTableModifyColumnTypeEvent) {
        Lock lock = null;
        if (options.getSinkVersion().equalsIgnoreCase("v2")) {
            flushData(options);
            lock = WelraRioDynamicTableSink.getSinkFunctionV2s().get(StreamLoadUtils.getTableUniqueKey(options.getDatabaseName(), options.getTableName())).getStreamLoadManager().getSchemaChangeLock();
            LOG.info("handleModifyColumn try get lock.{}", lock.toString());
            lock.lock();
            LOG.info("handleModifyColumn get lock.{}, thread {}", lock, Thread.currentThread().getName());
        }

        try (WelraRioClient client = new WelraRioClient(JDBCUtils.getJDBCOptions(options))) {
            WelraRioTableSchema welraRioTableSchema = client.getTableSchemaByTableAndDBName(options.getTableName(), options.getDatabaseName());

            SchemaSpec originSchema = alterTableModifyColumnTypeEvent.getOriginalSchema();
            SchemaSpec modifiedSchema = alterTableModifyColumnTypeEvent.getNewSchema();
            // Every column of the new schema is visited, including unchanged ones; for those the
            // mapped types are equal and the column is skipped.
            for (ColumnSpec columnSpec : modifiedSchema.getColumns()) {
                String columnName = columnSpec.getName();
                Optional<ColumnSpec> optionalOriginColumn = originSchema.getColumn(columnName);
                if (!optionalOriginColumn.isPresent()) {
                    // should not execute to here.
                    throw new UnsupportedOperationException("Newly add column shouldn't be handled at here.");
                }

                ColumnSpec originColumn = optionalOriginColumn.get();
                DataType fromType = originColumn.getDataType();
                DataType toType = columnSpec.getDataType();
                String originColumnType = WelraRioTypeUtil.toWelraRioType(fromType);
                String targetColumnType = WelraRioTypeUtil.toWelraRioType(toType);

                // Different Flink types can map to the same WelraRio type. No DDL is sent when
                // the mapped names are equal, ignoring case.
                if (originColumnType.equalsIgnoreCase(targetColumnType)) {
                    LOG.info("[WelraRioClient] Skip modifying column {} since the from type {} and the target type {} are same in WelraRio.", columnName, fromType, toType);
                    continue;
                }

                if (!WelraRioTypeUtil.isTransferable(originColumnType, targetColumnType)) {
                    LOG.warn("[WelraRioClient] Skip modifying column {} since from type {} can't be transferred to type {}.", columnName, originColumnType, targetColumnType);
                    continue;
                }

                // The column is looked up in the WelraRio schema read once before the loop, not
                // after each change.
                Column welrarioColumn = welraRioTableSchema.getColumnByName(columnName);
                // Second check, against the column type actually stored in WelraRio, which may
                // differ from the event's original schema.
                if (!WelraRioTypeUtil.isTransferable(welrarioColumn.getColumnType(), targetColumnType)) {
                    LOG.warn("[WelraRioClient] Skip modifying column {} since the column type in welrario {} can't be transferred to type {}.", columnName, welrarioColumn.getColumnType(), targetColumnType);
                    continue;
                }

                String ddl = getModifyColumnDdl(options.getTableName(), columnName, targetColumnType);
                // The column name is not quoted here, unlike in the add-column DDL.
                retryingExecuteDDLAndGetJob(ddl);
            }
        } catch (WelraRioClientException e) {
            throw new RuntimeException(String.format("Failed to read the schema of welrario table %s.", options.getTableName()), e);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }
}
