/*
 * Runs SQL on a WelraRio server over JDBC connections from a provider, reads table schemas from
 * information_schema.columns, and tracks schema-change jobs. Each query uses a short-lived
 * Statement, and its ResultSet is consumed inside a callback before the statement closes. A schema
 * change takes two calls in order. First executeDDLAndGetJob sends the DDL and finds the new job
 * by creation time. Then waitForAlterTaskFinishedUntilTimeOut polls that job until it is finished
 * or cancelled. Failures come back as WelraRioClientException carrying the SQL text.
 */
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
 * Utils for Connection a WelraRio jdbc server.
 */

public class WelraRioClient implements Closeable, Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(WelraRioClient.class);
    private final WelraRioJdbcConnectionProvider provider;

    /**
     * Returns only the table's newest alter job. Column 1 is read as the job id, column 3 as
     * CreateTime and column 10 as the state.
     */
    private static final String SHOW_ALTER_BY_TABLE =
            "SHOW ALTER TABLE COLUMN WHERE TableName = '%s' ORDER BY CreateTime DESC LIMIT 1";
    /**
     * Lists the table's alter jobs created at or after the given time, which is filled in from
     * Timestamp.toString.
     */
    private static final String SHOW_ALTER_BY_CREATE_TIME =
            "SHOW ALTER TABLE COLUMN WHERE TableName = '%s'and CreateTime >= '%s' ";

    /**
     * The ten columns that getTableSchema reads, in its order; callers append the WHERE clause.
     */
    private static final String SELECT_SCHEMA_COLUMNS =
            "select COLUMN_NAME, ORDINAL_POSITION, COLUMN_DEFAULT, IS_NULLABLE, DATA_TYPE, "
                    + "CHARACTER_MAXIMUM_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, COLUMN_TYPE, COLUMN_KEY "
                    + "from information_schema.columns ";

    /**
     * Both wait loops share this poll count. At 1 s apart it gives about 30 s to find a new job,
     * and at 5000 ms apart about 150 s for the job to end.
     */
    private static final int SHOW_ALTER_TASK_MAX_TRY_TIME = 30;
    private static final int INTERVAL_BETWEEN_QUERY_ALTER_JOB_STATE = 5000;

    public WelraRioClient(WelraRioJdbcConnectionOptions options) throws WelraRioClientException {
        provider = new WelraRioJdbcConnectionProvider(options);
    }

    public WelraRioClient(WelraRioJdbcConnectionProvider provider) {
        this.provider = provider;
    }

    @Override
    public void close() {
        provider.close();
    }

    /**
     * execute sql
     */
    public <R> R executeQuery(String sql, Function<ResultSet, R> function) throws WelraRioClientException {
        LOG.info("[WelraRioClient] execute sql {}", sql);
        // Closing the Statement also closes its ResultSet, so the function must read everything it
        // needs before it returns.
        try (Statement stat = provider.getConnection().createStatement()) {
            ResultSet resultSet = stat.executeQuery(sql);
            return function.apply(resultSet);
        } catch (Exception e) {
            // This catch also takes RuntimeExceptions thrown by the function, such as those from
            // getTableSchema, and turns them into WelraRioClientException.
            throw new WelraRioClientException(
                    String.format("Failed to execute SQL statement '%s' in WelraRio", sql), e);
        }
    }

    /**
     * execute ddl
     */
    public void executeDDL(String ddl) throws WelraRioClientException {
        LOG.info("[WelraRioClient] execute ddl {}", ddl);
        try (Statement stat = provider.getConnection().createStatement()) {
            stat.execute(ddl);
        } catch (Exception e) {
            throw new WelraRioClientException(
                    String.format("Failed to execute SQL statement '%s' in WelraRio", ddl), e);
        }
    }

    /**
     * Get WelraRio Table schema.
     *
     * @param sql       query schema sql
     * @param tableName table name
     * @return Welrario table schema.
     */
    private WelraRioTableSchema getTableSchema(String sql, String tableName) throws WelraRioClientException {
        // Rows are read by position, so SELECT_SCHEMA_COLUMNS must keep its column order.
        Function<ResultSet, WelraRioTableSchema> getSchemaFunc = (rs) -> {
            List<String> indexKeys = new ArrayList<>();
            List<Column> columns = new ArrayList<>();
            // Stays null when no column is a key. Otherwise it ends as the key type of the last
            // key column read.
            WelraRioTableSchema.KeyType keyType = null;
            try {
                while (rs.next()) {
                    Column column = new Column();
                    column.setName(rs.getString(1));
                    column.setPosition(rs.getInt(2));
                    column.setDefaultValue(rs.getObject(3));
                    column.setAllowNull(rs.getString(4));
                    column.setTypeName(rs.getString(5));
                    // Character types take their length from CHARACTER_MAXIMUM_LENGTH, and DECIMAL
                    // takes precision and scale from the numeric columns. Other types keep the
                    // Column defaults.
                    if ("VARCHAR".equalsIgnoreCase(column.getTypeName()) || "CHAR".equalsIgnoreCase(column.getTypeName())) {
                        column.setPrecision(rs.getInt(6));
                    }
                    if ("DECIMAL".equalsIgnoreCase(column.getTypeName())) {
                        column.setPrecision(rs.getInt(7));
                        column.setScale(rs.getInt(8));
                    }
                    column.setColumnType(rs.getString(9));
                    column.setKeyType(WelraRioTableSchema.KeyType.getType(rs.getString(10)));

                    // The length comes from the text between the parentheses of COLUMN_TYPE. For
                    // "varbinary(16)", start is 9, end is 12, and the precision becomes 16.
                    if ("BINARY".equalsIgnoreCase(column.getTypeName()) || "VARBINARY".equalsIgnoreCase(column.getTypeName())) {
                        String columnType = column.getColumnType();
                        int start = columnType.indexOf('(');
                        int end = columnType.indexOf(')', start);
                        // Rejects a missing bracket or empty parentheses such as "binary()", where
                        // end - start is 1. A non-numeric length still fails in parseInt.
                        if (start == -1 || end == -1 || end - start <= 1) {
                            LOG.error("Failed to parse binary column type {}", columnType);
                            throw new RuntimeException("Failed to parse binary column type " + columnType);
                        } 
                        column.setPrecision(Integer.parseInt(columnType.substring(start + 1, end)));
                    }

                    // Nullability depends only on key membership and overrides IS_NULLABLE read
                    // above: key columns become "NO" and all others "YES".
                    if (column.getKeyType() != WelraRioTableSchema.KeyType.NOT_KEY) {
                        keyType = column.getKeyType();
                        // Rows arrive in ORDINAL_POSITION order, so indexKeys lists the key
                        // columns in table order.
                        indexKeys.add(column.getName());
                        column.setAllowNull("NO");
                    } else {
                        column.setAllowNull("YES");
                    }
                    columns.add(column);
                }
            } catch (SQLException ex) {
                LOG.error("[WelraRioClient] getTableSchema failed!", ex);
                // Function cannot throw checked exceptions, so the SQLException is wrapped here,
                // and executeQuery wraps it again.
                throw new RuntimeException(ex);
            }
            return new WelraRioTableSchema(tableName, columns, keyType, indexKeys);
        };

        return executeQuery(sql, getSchemaFunc);
    }

    /**
     * Get WelraRio Table schema by tableName and databaseName.
     *
     * @param tableName table name
     * @param database  database
     * @return Welrario table schema.
     */
    public WelraRioTableSchema getTableSchemaByTableAndDBName(String tableName, String database)
            throws WelraRioClientException {
        String sql = SELECT_SCHEMA_COLUMNS
                + "where TABLE_NAME = '" + escapeStringLiteral(tableName)
                + "' and TABLE_SCHEMA = '" + escapeStringLiteral(database) + "' "
                + "order by ORDINAL_POSITION";

        return getTableSchema(sql, tableName);
    }

    /**
     * Get WelraRio Table schema by tableName, whatever its database.
     *
     * @param tableName table name
     * @return Welrario table schema.
     */
    public WelraRioTableSchema getTableSchemaByTable(String tableName) throws WelraRioClientException {
        // There is no TABLE_SCHEMA filter, so rows from same-named tables in every database go
        // into one schema.
        String sql = SELECT_SCHEMA_COLUMNS
                + "where TABLE_NAME = '" + escapeStringLiteral(tableName) + "' "
                + "order by ORDINAL_POSITION";

        return getTableSchema(sql, tableName);
    }

    private static String escapeStringLiteral(String value) {
        if (value == null) {
            return null;
        }
        // Backslashes are doubled first, so the backslash added before each quote is not doubled
        // again: O'Brien becomes O\'Brien. Null returns null, which String.format and
        // concatenation write as null.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * alter ddl
     */
    public AlterJob executeDDLAndGetJob(String ddl, String tableName) throws WelraRioClientException {
        try (Statement stat = provider.getConnection().createStatement()) {
            // Records the newest job's CreateTime before the DDL is sent, so the loop can tell
            // this DDL's job from older ones.
            ResultSet rs = stat.executeQuery(String.format(SHOW_ALTER_BY_TABLE, escapeStringLiteral(tableName)));
            Timestamp lastTime;
            if (!rs.next()) {
                // With no earlier job, a fixed early timestamp built with the deprecated field
                // constructor is the baseline, so any real CreateTime compares after it.
                lastTime = new Timestamp(0, 0, 0, 0, 0, 0, 0);
            } else {
                lastTime = rs.getTimestamp(3);
            }
            stat.execute(ddl);
            LOG.info("[WelraRioClient] executeDDLAndGetJob ddl has been sent {} ,lastTime {}", ddl , lastTime);
            for (int i = 0; i < SHOW_ALTER_TASK_MAX_TRY_TIME; i++) {
                rs = stat.executeQuery(String.format(SHOW_ALTER_BY_TABLE, escapeStringLiteral(tableName)));
                if (!rs.next()) {
                    LOG.info("[WelraRioClient] executeDDLAndGetJob show alter table return null!");
                } else {
                    Timestamp currentTime = rs.getTimestamp(3);
                    // The test is strictly after, so a job with exactly the baseline time counts
                    // as old and polling continues.
                    if (currentTime.after(lastTime)) {
                        AlterJob result = new AlterJob();
                        result.setTableName(tableName);
                        result.setState(AlterJob.AlterJobState.convertByString(rs.getString(10)));
                        result.setJobId(rs.getString(1));
                        result.setCreateTime(currentTime);
                        return result;
                    }
                }
                // An interrupt here raises InterruptedException, which the catch below wraps in
                // WelraRioClientException.
                Thread.sleep(1000);
                LOG.info("[WelraRioClient] GetJob retry times {}", i);
            }

        } catch (Exception ex) {
            throw new WelraRioClientException(
                    String.format("Failed to executeDDLAndGetJob ,ddl = '%s' ", ddl), ex);
        }
        // Reached only when all polls find no newer job. It is thrown outside the try, so it
        // surfaces as an unchecked RuntimeException, not WelraRioClientException.
        throw new RuntimeException(
                String.format("Failed to executeDDLAndGetJob ,ddl = '%s' ", ddl));
    }


    /**
     * wait for alter job finished
     */
    public AlterJob waitForAlterTaskFinishedUntilTimeOut(AlterJob job)
            throws WelraRioClientException {
        LOG.info("[WelraRioClient] waitForAlterTaskFinishedUntilTimeOut, JOB: {}", job.toString());
        for (int i = 0; i < SHOW_ALTER_TASK_MAX_TRY_TIME; i++) {
            // Each poll opens a fresh Statement. The sleep runs inside the try, so the statement
            // closes after the pause.
            try (Statement stat = provider.getConnection().createStatement()) {
                // Matches rows by job id rather than position, among jobs no older than this one.
                ResultSet rs = stat.executeQuery(String.format(SHOW_ALTER_BY_CREATE_TIME,
                        escapeStringLiteral(job.getTableName()), job.getCreateTime()));
                while (rs.next()) {
                    String jobId = rs.getString(1);
                    if (jobId.equals(job.getJobId())) {
                        AlterJob.AlterJobState state = AlterJob.AlterJobState.convertByString(rs.getString(10));
                        // Only the two end states return, and the returned job takes its table
                        // name from the row.
                        if (state == AlterJob.AlterJobState.FINISHED ||
                                state == AlterJob.AlterJobState.CANCELLED) {
                            AlterJob resultJob = new AlterJob();
                            resultJob.setTableName(rs.getString(2));
                            resultJob.setState(state);
                            resultJob.setJobId(rs.getString(1));
                            resultJob.setCreateTime(rs.getTimestamp(3));
                            return resultJob;
                        }
                    }
                }
                LOG.info("[WelraRioClient] waitForAlterTaskFinishedUntilTimeOut retry times {}", i);
                Thread.sleep(INTERVAL_BETWEEN_QUERY_ALTER_JOB_STATE);

            } catch (Exception e) {
                // Any failure, such as a failed query or an interrupted sleep, ends the wait at
                // once without retrying.
                throw new WelraRioClientException(
                        String.format("Failed to execute waitForAlterTaskFinishedOrFailedOrTimeOut ,job = '%s' ",
                                job), e);
            }
        }
        // Reached after 30 polls with no end state, roughly 150 seconds including the pauses.
        throw new WelraRioClientException("Failed to waitForAlterTaskFinishedUntilTimeOut.");
    }
}
