/*
 * Runs Flink SQL jobs through the 'welrario' connector against the test server, then reads the
 * target tables back to check which rows landed. setUp recreates the database once before all
 * tests. sinkDdl builds the Flink table definition that points at one server table. Each test then
 * issues an INSERT, waits for the job to end, and compares the server's rows as comma-joined
 * strings. The cases are plain appends under both delivery semantics, an upsert changelog into a
 * keyed table, and a load into a table the server lacks.
 */
package com.welrario.connector.flink.table.sink;

import com.welrario.connector.flink.WelraRioTestServer;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.table.connector.ChangelogMode;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.ExceptionUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WelraRioDynamicTableSinkTest {

    /**
     * Database that setUp recreates; every DDL and query below uses it, so the tests share its
     * tables.
     */
    private static final String DB = "sink_test";

    @BeforeAll
    static void setUp() throws Exception {
        // Recreating the database gives each run empty tables. events has no key, and users has
        // the primary key that the upsert test needs.
        WelraRioTestServer.recreateDatabase(DB);
        WelraRioTestServer.execute(
                "CREATE TABLE " + DB + ".events (id INT, name VARCHAR(20), amount DECIMAL(10,2), dt DATE, ts DATETIME(6))",
                "CREATE TABLE " + DB + ".users (id INT PRIMARY KEY, name VARCHAR(20))");
    }

    /**
     * Builds the connector DDL for a Flink table with the given column list, bound to a server
     * table in DB. Each extra option must already be a quoted 'key'='value' pair and is appended
     * after the fixed options, before the closing parenthesis. For example,
     * 'sink.semantic'='exactly-once' ends the DDL with ..., 'password'='welrario',
     * 'sink.semantic'='exactly-once').
     */
    static String sinkDdl(String name, String columns, String table, String... extraOptions) {
        StringBuilder ddl = new StringBuilder(String.format("CREATE TABLE %s (%s) WITH ('connector'='welrario', "
                        + "'jdbc-url'='%s', 'load-url'='%s', 'database-name'='%s', 'table-name'='%s', "
                        + "'username'='welrario', 'password'='welrario'", name, columns, WelraRioTestServer.jdbcUrl(),
                WelraRioTestServer.loadUrl(), DB, table));
        for (String option : extraOptions) {
            ddl.append(", ").append(option);
        }
        return ddl.append(")").toString();
    }

    @ParameterizedTest
    @ValueSource(strings = {"at-least-once", "exactly-once"})
    void insertLandsRows(String semantic) throws Exception {
        // Both parameter runs write to events, so the table is emptied first; otherwise the second
        // run would read back six rows.
        WelraRioTestServer.execute("TRUNCATE TABLE " + DB + ".events");
        // Batch mode makes the INSERT a bounded job, so await returns once every row has been
        // written.
        TableEnvironment env = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        env.executeSql(sinkDdl("events", "id INT, name STRING, amount DECIMAL(10, 2), dt DATE, ts TIMESTAMP(6)",
                "events", "'sink.semantic'='" + semantic + "'"));
        // The third row sets each nullable column to NULL. Explicit casts are used because a bare
        // NULL in VALUES carries no type.
        env.executeSql("INSERT INTO events VALUES "
                + "(1, 'a', CAST(1.5 AS DECIMAL(10, 2)), DATE '2024-01-02', TIMESTAMP '2024-01-02 03:04:05.123456'), "
                + "(2, 'b', CAST(20 AS DECIMAL(10, 2)), DATE '2024-02-03', TIMESTAMP '2024-02-03 00:00:00'), "
                + "(3, CAST(NULL AS STRING), CAST(NULL AS DECIMAL(10, 2)), CAST(NULL AS DATE), CAST(NULL AS TIMESTAMP(6)))")
                .await();
        // The expected text shows DECIMAL(10,2) padded to two places (1.5 becomes 1.50, 20 becomes
        // 20.00), a whole-second timestamp shown without fraction, and NULLs read back as null.
        assertEquals(Arrays.asList("1,a,1.50,2024-01-02,2024-01-02 03:04:05.123456",
                        "2,b,20.00,2024-02-03,2024-02-03 00:00:00", "3,null,null,null,null"),
                WelraRioTestServer.query("SELECT * FROM " + DB + ".events ORDER BY id"));
    }

    @Test
    void primaryKeyTableTakesUpdatesAndDeletes() throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        // A parallelism of 1 sends the four changes in order through one sink, so the update and
        // the delete reach the server after their inserts.
        env.setParallelism(1);
        StreamTableEnvironment tableEnv = StreamTableEnvironment.create(env);
        // Ids 1 and 2 are inserted, 1 is updated to c and 2 is deleted, so the expected final
        // table is the single row 1,c.
        DataStream<Row> changes = env.fromElements(Row.ofKind(RowKind.INSERT, 1, "a"), Row.ofKind(RowKind.INSERT, 2, "b"),
                        Row.ofKind(RowKind.UPDATE_AFTER, 1, "c"), Row.ofKind(RowKind.DELETE, 2, "b"))
                .returns(Types.ROW_NAMED(new String[] {"id", "name"}, Types.INT, Types.STRING));
        // Upsert mode keyed on id lets an UPDATE_AFTER arrive without a matching UPDATE_BEFORE.
        tableEnv.createTemporaryView("changes", tableEnv.fromChangelogStream(changes,
                Schema.newBuilder().primaryKey("id").build(), ChangelogMode.upsert()));
        // Flink accepts a primary key on a sink table only as NOT ENFORCED.
        tableEnv.executeSql(sinkDdl("users", "id INT, name STRING, PRIMARY KEY (id) NOT ENFORCED", "users"));
        tableEnv.executeSql("INSERT INTO users SELECT * FROM changes").await();
        assertEquals(Arrays.asList("1,c"), WelraRioTestServer.query("SELECT * FROM " + DB + ".users ORDER BY id"));
    }

    @Test
    void refusedLoadFailsTheJobWithServerMessage() {
        TableEnvironment env = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        // No server table named missing is ever created, so the load is refused.
        env.executeSql(sinkDdl("missing", "id INT", "missing"));
        // The job failure surfaces from await wrapped in an ExecutionException.
        ExecutionException error = assertThrows(ExecutionException.class,
                () -> env.executeSql("INSERT INTO missing VALUES (1)").await());
        // Searches the whole cause chain for the server's message. The second argument prints the
        // full trace if the assertion fails.
        assertTrue(ExceptionUtils.findThrowableWithMessage(error, "sink_test.missing' doesn't exist").isPresent(),
                ExceptionUtils.stringifyException(error));
    }
}
