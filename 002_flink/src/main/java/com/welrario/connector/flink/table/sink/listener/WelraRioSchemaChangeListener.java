package com.welrario.connector.flink.table.sink.listener;

import com.welrario.connector.flink.client.AlterJob;
import com.welrario.connector.flink.client.WelraRioClient;
import com.welrario.connector.flink.client.exception.WelraRioClientException;
import com.welrario.connector.flink.table.sink.WelraRioSinkOptions;
import com.welrario.connector.flink.utils.JDBCUtils;
import com.welrario.connector.flink.utils.SchemaUtils;
import com.welrario.connector.flink.utils.WelraRioTypeUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.flink.table.api.Schema;
import org.apache.flink.table.connector.sink.evolution.AlterTableAddColumnEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeEvent;
import org.apache.flink.table.connector.sink.evolution.SchemaChangeListener;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.utils.LogicalTypeCasts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies Flink add-column events to the WelraRio table; every other schema change event throws
 * UnsupportedOperationException.
 */
public class WelraRioSchemaChangeListener implements SchemaChangeListener {

    private static final Logger LOG = LoggerFactory.getLogger(WelraRioSchemaChangeListener.class);

    private static final int MAX_RETRIES = 4;

    private final WelraRioSinkOptions options;

    public WelraRioSchemaChangeListener(WelraRioSinkOptions options) {
        this.options = options;
    }

    @Override
    public void onTableChanged(SchemaChangeEvent schemaChangeEvent) {
        if (schemaChangeEvent instanceof AlterTableAddColumnEvent) {
            List<ColumnSpec> addedColumnSpecs = ((AlterTableAddColumnEvent) schemaChangeEvent).getAddedColumns();
            AlterJob job = new AlterJob();
            job.setTableName(options.getTableName());
            // Each attempt opens a new client and reads the table columns again. Columns that an
            // earlier, partly finished attempt already added are then filtered out before any new
            // DDL is built.
            for (int tryTime = 0; tryTime < MAX_RETRIES; tryTime++) {
                try (WelraRioClient client = new WelraRioClient(JDBCUtils.getJDBCOptions(options))) {
                    Map<String, DataType> tableColumns = getTableAllColumns(client, options.getTableName());
                    List<ColumnSpec> filteredColumnSpecs = checkAddedColumns(tableColumns, addedColumnSpecs);

                    if (filteredColumnSpecs.isEmpty()) {
                        LOG.info("All added columns {} already exist in welraRio table {}",
                                addedColumnSpecs, options.getTableName());
                        return;
                    }
                    job = executeDdlSync(client, filteredColumnSpecs, job);
                    // A cancelled job is replaced with an empty one so the next attempt submits a
                    // new DDL. Any other unfinished state keeps the job id, so the next attempt
                    // waits on that same job.
                    if (AlterJob.AlterJobState.FINISHED == job.getState()) {
                        return;
                    } else if (AlterJob.AlterJobState.CANCELLED == job.getState()) {
                        job = new AlterJob();
                    }
                } catch (Exception e) {
                    LOG.error("Add columns {} to welrario table {} occur exception, retry times = {}.",
                            addedColumnSpecs, options.getTableName(), tryTime, e);
                    if (tryTime < MAX_RETRIES - 1) {
                        try {
                            // Backoff grows linearly: 0 ms after the first failure, then 1000 ms
                            // and 2000 ms. The fourth failure throws instead of sleeping.
                            Thread.sleep(1000 * tryTime);
                        } catch (InterruptedException e1) {
                            throw new RuntimeException(e1);
                        }
                    } else {
                        throw new RuntimeException(String.format("Add columns %s to welrario table %s failed, retry more than max retry times %s.",
                                addedColumnSpecs, options.getTableName(), MAX_RETRIES), e);
                    }
                }
            }
        } else {
            throw new UnsupportedOperationException(String.format("Current only supports add column event, the schema change event is %s.",
                    schemaChangeEvent.toString()));
        }
    }

    private Map<String, DataType> getTableAllColumns(WelraRioClient client, String tableName) throws WelraRioClientException {
        Schema schema = SchemaUtils.convertToFlinkSchema(client.getTableSchemaByTable(tableName));
        Map<String, DataType> columns = new HashMap<>();
        // The cast assumes every column from convertToFlinkSchema is physical with a DataType.
        // Keys are exact, case-sensitive column names.
        schema.getColumns().forEach(col -> columns.put(col.getName(), (DataType) ((Schema.UnresolvedPhysicalColumn) col).getDataType()));
        return columns;
    }

    /**
     * Returns the added columns that are not already in the table with a compatible type. Specs
     * first pass through inferTableSchema, so TIME is compared as TIME(6). Both sides are copied
     * as nullable, so nullability never decides a match. A name that exists with an incompatible
     * type is kept.
     */
    private List<ColumnSpec> checkAddedColumns(Map<String, DataType> tableColumns, List<ColumnSpec> addedColumnSpecs) {
        Schema.Builder builder = Schema.newBuilder();
        addedColumnSpecs.forEach(col -> builder.column(col.getName(), col.getDataType()));
        Schema inferredColumn = SchemaUtils.inferTableSchema(builder.build());
        List<ColumnSpec> result = new ArrayList<>();
        for (Schema.UnresolvedColumn columnSpec : inferredColumn.getColumns()) {
            String columnName = columnSpec.getName();
            DataType inferredType = (DataType) ((Schema.UnresolvedPhysicalColumn) columnSpec).getDataType();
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
     * A DDL is submitted only when the job has no id. Otherwise this resumes waiting on the job
     * from an earlier attempt, so a retry after a wait timeout does not issue a second ALTER.
     */
    private AlterJob executeDdlSync(WelraRioClient client, List<ColumnSpec> filteredColumnSpecs, AlterJob job) throws WelraRioClientException {
        if (null == job.getJobId() || job.getJobId().isEmpty()) {
            String ddl = getAddColumnsDdl(options.getTableName(), filteredColumnSpecs);
            job = client.executeDDLAndGetJob(ddl, options.getTableName());
        }
        client.waitForAlterTaskFinishedUntilTimeOut(job);
        return job;
    }

    /**
     * Example: a INT and b VARCHAR(10) on table t give "ALTER TABLE t ADD COLUMN `a` INT NULL,ADD
     * COLUMN `b` VARCHAR(10) NULL". The table name is inserted as given.
     */
    private String getAddColumnsDdl(String tableName, List<ColumnSpec> filteredColumnSpecs) {
        String addColumnsDdl = filteredColumnSpecs.stream().map(columnSpec -> String.format("ADD COLUMN %s %s NULL",
                        quoteIdentifier(columnSpec.getName()),
                        WelraRioTypeUtil.toWelraRioType(columnSpec.getDataType())))
                .collect(Collectors.joining(","));
        return String.format("ALTER TABLE %s %s", tableName, addColumnsDdl);
    }

    /**
     * Inner backticks are doubled, so a`b becomes `a``b`.
     */
    private static String quoteIdentifier(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }
}
