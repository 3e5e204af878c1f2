package com.welrario.connector.flink.client;

import com.welrario.connector.flink.catalog.Column;
import com.welrario.connector.flink.catalog.WelraRioTableSchema;
import com.welrario.connector.flink.client.exception.WelraRioClientException;
import com.welrario.connector.flink.connection.WelraRioJdbcConnectionOptions;
import com.welrario.connector.flink.connection.WelraRioJdbcConnectionProvider;

import java.io.Closeable;
import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SQL through the given connection provider; close() closes that provider, so a shared
 * provider is closed for every user.
 */
public class WelraRioClient implements Closeable, Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(WelraRioClient.class);

    private final WelraRioJdbcConnectionProvider provider;

    /**
     * Returns only the newest column-alter job. The code reads column 1 as the job id, column 3 as
     * the create time and column 10 as the state.
     */
    private static final String SHOW_ALTER_BY_TABLE = "SHOW ALTER TABLE COLUMN WHERE TableName = '%s' ORDER BY CreateTime DESC LIMIT 1";
    private static final String SHOW_ALTER_BY_CREATE_TIME = "SHOW ALTER TABLE COLUMN WHERE TableName = '%s'and CreateTime >= '%s' ";

    /**
     * Both polling loops try 30 times: the job lookup sleeps 1000 ms per try (about 30 s), the
     * finish wait 5000 ms (about 150 s).
     */
    private static final int SHOW_ALTER_TASK_MAX_TRY_TIME = 30;
    private static final int INTERVAL_BETWEEN_QUERY_ALTER_JOB_STATE = 5000;

    public WelraRioClient(WelraRioJdbcConnectionOptions options) throws WelraRioClientException {
        this.provider = new WelraRioJdbcConnectionProvider(options);
    }

    public WelraRioClient(WelraRioJdbcConnectionProvider provider) {
        this.provider = provider;
    }

    @Override
    public void close() {
        this.provider.close();
    }

    /**
     * The result set closes with the statement, so the function must read everything it needs
     * before returning. Any exception, including one thrown by the function, is wrapped.
     */
    public <R> R executeQuery(String sql, Function<ResultSet, R> function) throws WelraRioClientException {
        LOG.info("[WelraRioClient] execute sql {}", sql);
        try (Statement stat = provider.getConnection().createStatement()) {
            ResultSet resultSet = stat.executeQuery(sql);
            return function.apply(resultSet);
        } catch (Exception e) {
            throw new WelraRioClientException(String.format("Failed to execute SQL statement '%s' in WelraRio",
                    sql), e);
        }
    }

    public void executeDDL(String ddl) throws WelraRioClientException {
        LOG.info("[WelraRioClient] execute ddl {}", ddl);
        try (Statement stat = provider.getConnection().createStatement()) {
            stat.execute(ddl);
        } catch (Exception e) {
            throw new WelraRioClientException(String.format("Failed to execute SQL statement '%s' in WelraRio",
                    ddl), e);
        }
    }

    /**
     * Reads columns 1 to 9 in the order selected by the two callers below; those SELECT lists and
     * these indices must change together.
     */
    private WelraRioTableSchema getTableSchema(String sql) throws WelraRioClientException {
        Function<ResultSet, WelraRioTableSchema> getSchemaFunc = new Function<ResultSet, WelraRioTableSchema>() {
            @Override
            public WelraRioTableSchema apply(ResultSet rs) {
                WelraRioTableSchema tableSchema = new WelraRioTableSchema();
                List<String> indexKeys = new ArrayList<>();
                List<Column> columns = new ArrayList<>();

                try {
                    while (rs.next()) {
                        Column column = new Column();

                        column.setName(rs.getString(1));
                        column.setPosition(rs.getInt(2));
                        column.setDefaultValue(rs.getObject(3));

                        column.setAllowNull(rs.getString(4));

                        column.setTypeName(rs.getString(5));

                        // VARCHAR takes its length from CHARACTER_MAXIMUM_LENGTH and DECIMAL its
                        // precision and scale from the numeric columns; other types keep 0.
                        if ("VARCHAR".equalsIgnoreCase(column.getTypeName())) {
                            column.setPrecision(rs.getInt(6));
                        }

                        if ("DECIMAL".equalsIgnoreCase(column.getTypeName())) {
                            column.setPrecision(rs.getInt(7));
                            column.setScale(rs.getInt(8));
                        }

                        column.setKeyType(WelraRioTableSchema.KeyType.getType(rs.getString(9)));
                        // The key flag overrides IS_NULLABLE read above: key columns become
                        // non-nullable and all others nullable. The table key type ends up as the
                        // last key column's type.
                        if (column.getKeyType() != WelraRioTableSchema.KeyType.NOT_KEY) {
                            tableSchema.setKeyType(column.getKeyType());
                            indexKeys.add(column.getName());
                            column.setAllowNull("NO");
                        } else {
                            column.setAllowNull("YES");
                        }

                        columns.add(column);
                    }

                } catch (SQLException ex) {
                    // A read error is only logged, so the caller gets the columns read so far,
                    // possibly none.
                    LOG.error("[WelraRioClient] getTableSchema failed!", ex);
                }
                tableSchema.setColumns(columns.toArray(new Column[0]));
                tableSchema.setIndexKeys(indexKeys.toArray(new String[0]));
                return tableSchema;
            }
        };

        WelraRioTableSchema tableSchema = executeQuery(sql, getSchemaFunc);
        return tableSchema;
    }

    public WelraRioTableSchema getTableSchemaByTable(String tableName) throws WelraRioClientException {
        // With no database filter, rows from every database holding a table of this name end up in
        // one schema.
        WelraRioTableSchema schema = getTableSchema(String.format("select COLUMN_NAME, ORDINAL_POSITION, COLUMN_DEFAULT, IS_NULLABLE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_KEY from information_schema.columns where  TABLE_NAME = '%s' order by ORDINAL_POSITION",
                escapeStringLiteral(tableName)));
        schema.setTableName(tableName);
        return schema;
    }

    public WelraRioTableSchema getTableSchemaByTableAndDBName(String tableName, String database) throws WelraRioClientException {
        WelraRioTableSchema schema = getTableSchema(String.format("select COLUMN_NAME, ORDINAL_POSITION, COLUMN_DEFAULT, IS_NULLABLE, DATA_TYPE, CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_KEY from information_schema.columns where  TABLE_NAME = '%s' and TABLE_SCHEMA = '%s' order by ORDINAL_POSITION",
                escapeStringLiteral(tableName), escapeStringLiteral(database)));
        schema.setTableName(tableName);
        return schema;
    }


    /**
     * Backslashes are doubled before quotes are escaped, so the quote's own escape is not doubled:
     * it's becomes it\'s. Null stays null and formats as 'null'.
     */
    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * The newest job's create time is taken before the DDL runs, so the job that this DDL starts
     * can be told apart from older ones.
     */
    public AlterJob executeDDLAndGetJob(String ddl, String tableName) throws WelraRioClientException {
        try (Statement stat = provider.getConnection().createStatement()) {
            Timestamp lastTime;
            ResultSet rs = stat.executeQuery(String.format(SHOW_ALTER_BY_TABLE, escapeStringLiteral(tableName)));
            if (!rs.next()) {
                // With no earlier job, this very early baseline makes any job found afterwards
                // count as new.
                lastTime = new Timestamp(0,0,0,0,0,0,0);
            } else {
                lastTime = rs.getTimestamp(3);
            }
            stat.execute(ddl);
            LOG.info("[WelraRioClient] executeDDLAndGetJob ddl has been sent {} ,lastTime {}", ddl, lastTime);

            // Poll until an alter job newer than the one seen before the DDL shows up.
            for (int i = 0; i < SHOW_ALTER_TASK_MAX_TRY_TIME; i++) {
                rs = stat.executeQuery(String.format(SHOW_ALTER_BY_TABLE, escapeStringLiteral(tableName)));
                if (!rs.next()) {
                    LOG.info("[WelraRioClient] executeDDLAndGetJob show alter table return null!");
                } else {
                    Timestamp currentTime = rs.getTimestamp(3);
                    // Strictly after: a job with the same create time as the baseline is not taken
                    // as the new one.
                    if (currentTime.after(lastTime)) {
                        AlterJob result = new AlterJob();
                        result.setTableName(tableName);
                        result.setState(AlterJob.AlterJobState.convertByString(rs.getString(10)));
                        result.setJobId(rs.getString(1));
                        result.setCreateTime(currentTime);
                        return result;
                    }
                }
                Thread.sleep(1000);
                LOG.info("[WelraRioClient] GetJob retry times {}",i);
            }
        } catch (Exception ex) {
            throw new WelraRioClientException(String.format("Failed to executeDDLAndGetJob ,ddl = '%s' ",
                    ddl), ex);
        }
        // Reached only when all 30 tries find no newer job. It is unchecked, unlike the wrapped
        // errors above.
        throw new RuntimeException(String.format("Failed to executeDDLAndGetJob ,ddl = '%s' ", ddl));
    }

    /**
     * Returns once the job is FINISHED or CANCELLED. After 30 polls it also returns without
     * throwing, so a normal return does not prove the job ended.
     */
    public void waitForAlterTaskFinishedUntilTimeOut(AlterJob job) throws WelraRioClientException {
        LOG.info("[WelraRioClient] waitForAlterTaskFinishedUntilTimeOut , JOB: {}", job.toString());
        for (int i = 0; i < SHOW_ALTER_TASK_MAX_TRY_TIME; i++) {
            try (Statement stat = provider.getConnection().createStatement()) {
                // The create time is inlined in its Timestamp string form and matched against jobs
                // created at or after it.
                ResultSet rs = stat.executeQuery(String.format(SHOW_ALTER_BY_CREATE_TIME, escapeStringLiteral(job.getTableName()), job.getCreateTime()));
                List<AlterJob> resultList = new ArrayList<>();
                while (rs.next()) {
                    AlterJob tmp = new AlterJob();
                    tmp.setTableName(rs.getString(2));
                    tmp.setState(AlterJob.AlterJobState.convertByString(rs.getString(10)));
                    tmp.setJobId(rs.getString(1));
                    tmp.setCreateTime(rs.getTimestamp(3));
                    resultList.add(tmp);
                }
                for (AlterJob tmp : resultList) {
                    if (tmp.getJobId().equals(job.getJobId())) {
                        // The job is replaced by the latest row, so the error message shows the
                        // state last seen.
                        job = tmp;
                        if (job.getState() == AlterJob.AlterJobState.FINISHED || job.getState() == AlterJob.AlterJobState.CANCELLED) {
                            return;
                        } else {
                            continue;
                        }
                    }
                }
                LOG.info("[WelraRioClient] waitForAlterTaskFinishedUntilTimeOut retry times {}", i);
                Thread.sleep(INTERVAL_BETWEEN_QUERY_ALTER_JOB_STATE);
            } catch (Exception e) {
                throw new WelraRioClientException(
                        String.format("Failed to execute waitForAlterTaskFinishedOrFailedOrTimeOut " +
                                ",job = '%s' ", job), e);
            }


        }
    }
}
