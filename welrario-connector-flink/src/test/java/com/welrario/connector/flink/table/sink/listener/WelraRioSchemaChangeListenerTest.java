/*
 * Tests the schema-change listener against the test server. The cases are add-column events,
 * type-modify events, a server that cancels every alter job, and the v2 path, which must flush a
 * running sink's buffered rows before altering. setUp gives each test its own table. options
 * builds sink options for a table and a sink version, and columns reads back each column's name
 * and server type to check the result. The streaming test coordinates with its source through the
 * static ROWS_SENT latch.
 */
package com.welrario.connector.flink.table.sink.listener;

import com.welrario.connector.flink.WelraRioTestServer;
import com.welrario.connector.flink.client.WelraRioClient;
import com.welrario.connector.flink.connection.WelraRioJdbcConnectionOptions;
import com.welrario.connector.flink.table.sink.WelraRioDynamicTableSink;
import com.welrario.connector.flink.table.sink.WelraRioSinkOptions;
import com.welrario.data.load.stream.StreamLoadUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.flink.api.common.typeinfo.Types;
import org.apache.flink.configuration.Configuration;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.source.SourceFunction;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableResult;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.table.connector.sink.evolution.AlterTableAddColumnEvent;
import org.apache.flink.table.connector.sink.evolution.AlterTableModifyColumnTypeEvent;
import org.apache.flink.table.data.ColumnSpec;
import org.apache.flink.table.data.SchemaSpec;
import org.apache.flink.types.Row;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WelraRioSchemaChangeListenerTest {

    private static final String DB = "listener_test";
    /**
     * Static so that the source's copy, which Flink serializes into the job, counts down the same
     * latch the test waits on. This works only because the job runs in this JVM.
     */
    private static final CountDownLatch ROWS_SENT = new CountDownLatch(1);

    @BeforeAll
    static void setUp() throws Exception {
        // Each test alters its own table, so one test's changes cannot affect another's expected
        // columns.
        WelraRioTestServer.recreateDatabase(DB);
        WelraRioTestServer.execute("CREATE TABLE " + DB + ".added (id INT PRIMARY KEY, v VARCHAR(20))",
                "CREATE TABLE " + DB + ".modified (id INT PRIMARY KEY, c INT, d BIGINT)",
                "CREATE TABLE " + DB + ".streamed (id INT, v VARCHAR(20))",
                "CREATE TABLE " + DB + ".cancelled (id INT PRIMARY KEY, c INT)");
    }

    /**
     * Builds sink options pointing at one table in DB; version is stored as the sink version, and
     * the tests pass v1 or v2.
     */
    private static WelraRioSinkOptions options(String table, String version) {
        Configuration config = new Configuration();
        config.set(WelraRioSinkOptions.JDBC_URL, WelraRioTestServer.jdbcUrl());
        config.set(WelraRioSinkOptions.LOAD_URL, WelraRioTestServer.loadUrl());
        config.set(WelraRioSinkOptions.DATABASE_NAME, DB);
        config.set(WelraRioSinkOptions.TABLE_NAME, table);
        config.set(WelraRioSinkOptions.USERNAME, WelraRioTestServer.USER);
        config.set(WelraRioSinkOptions.PASSWORD, WelraRioTestServer.PASSWORD);
        config.set(WelraRioSinkOptions.SINK_VERSION, version);
        return new WelraRioSinkOptions(config);
    }

    /** Each column as "name type", with WelraRio's COLUMN_TYPE. */
    private static List<String> columns(String table) throws Exception {
        try (WelraRioClient client = new WelraRioClient(new WelraRioJdbcConnectionOptions(
                WelraRioTestServer.jdbcUrl(), WelraRioTestServer.USER, WelraRioTestServer.PASSWORD))) {
            return client.getTableSchemaByTableAndDBName(table, DB).getColumns().stream()
                    .map(c -> c.getName() + " " + c.getColumnType()).collect(Collectors.toList());
        }
    }

    @Test
    void addColumnAddsOnlyMissingColumns() throws Exception {
        // v already exists, so only w and s should be added. w is declared NOT NULL.
        new WelraRioSchemaChangeListener(options("added", "v1")).onTableChanged(new AlterTableAddColumnEvent(Arrays.asList(
                ColumnSpec.of("v", DataTypes.VARCHAR(20)), ColumnSpec.of("w", DataTypes.INT().notNull()),
                ColumnSpec.of("s", DataTypes.STRING()))));
        // The expected types show INT mapped to int(11) and STRING to varchar(65533).
        assertEquals(Arrays.asList("id int(11)", "v varchar(20)", "w int(11)", "s varchar(65533)"), columns("added"));
        // The SHOW COLUMNS row for w reads Null=YES, so the test expects the event's NOT NULL not
        // to reach the server.
        assertTrue(WelraRioTestServer.query("SHOW COLUMNS FROM " + DB + ".added").contains("w,int(11),YES,,null,"));
    }

    @Test
    void modifySendsWideningAndSkipsNarrowing() throws Exception {
        SchemaSpec original = new SchemaSpec(Arrays.asList(ColumnSpec.of("id", DataTypes.INT()),
                ColumnSpec.of("c", DataTypes.INT()), ColumnSpec.of("d", DataTypes.BIGINT())));
        // c widens from INT to BIGINT, while d would narrow from BIGINT to INT.
        SchemaSpec changed = new SchemaSpec(Arrays.asList(ColumnSpec.of("id", DataTypes.INT()),
                ColumnSpec.of("c", DataTypes.BIGINT()), ColumnSpec.of("d", DataTypes.INT())));
        new WelraRioSchemaChangeListener(options("modified", "v1"))
                .onTableChanged(new AlterTableModifyColumnTypeEvent(original, changed));
        // c becomes bigint(20); d stays bigint(20) because the narrowing change is skipped.
        assertEquals(Arrays.asList("id int(11)", "c bigint(20)", "d bigint(20)"), columns("modified"));
    }

    @Test
    void modifyFailsWhenEveryAlterJobIsCancelled() throws Exception {
        // The server cancels each alter job of this table.
        WelraRioTestServer.execute("CREATE OR REPLACE TRIGGER welrario_stub.cancel BEFORE INSERT ON welrario_stub.alter_job "
                + "FOR EACH ROW SET NEW.State = IF(NEW.TableName = 'cancelled', 'CANCELLED', NEW.State)");
        try {
            AlterTableModifyColumnTypeEvent event = new AlterTableModifyColumnTypeEvent(
                    new SchemaSpec(Arrays.asList(ColumnSpec.of("c", DataTypes.INT()))),
                    new SchemaSpec(Arrays.asList(ColumnSpec.of("c", DataTypes.BIGINT()))));
            // The test expects a RuntimeException once the alter job comes back cancelled.
            assertThrows(RuntimeException.class,
                    () -> new WelraRioSchemaChangeListener(options("cancelled", "v1")).onTableChanged(event));
        } finally {
            // Dropped in finally so that a failed assertion does not leave the trigger to affect
            // later runs.
            WelraRioTestServer.execute("DROP TRIGGER welrario_stub.cancel");
        }
    }

    @Test
    void v2FlushesTheOpenSinkBeforeTheChangeAndFreesItsLock() throws Exception {
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        env.setParallelism(1);
        StreamTableEnvironment tableEnv = StreamTableEnvironment.create(env);
        tableEnv.createTemporaryView("source", env.addSource(new RowsThenIdle())
                .returns(Types.ROW_NAMED(new String[] {"id", "v"}, Types.INT, Types.STRING)));
        // The DDL sets no sink version; the lookup in the v2 registry below expects this sink to
        // have registered there.
        tableEnv.executeSql(String.format("CREATE TABLE streamed (id INT, v STRING) WITH ('connector'='welrario', "
                        + "'jdbc-url'='%s', 'load-url'='%s', 'database-name'='%s', 'table-name'='streamed', "
                        + "'username'='welrario', 'password'='welrario')",
                WelraRioTestServer.jdbcUrl(), WelraRioTestServer.loadUrl(), DB));
        TableResult job = tableEnv.executeSql("INSERT INTO streamed SELECT * FROM source");
        try {
            // Waits up to 60 seconds for the source to emit its rows, and fails on timeout.
            assertTrue(ROWS_SENT.await(60, TimeUnit.SECONDS));
            // The table is still empty, which shows the rows are held in the sink's buffer and not
            // yet loaded.
            assertTrue(WelraRioTestServer.query("SELECT * FROM " + DB + ".streamed").isEmpty());

            new WelraRioSchemaChangeListener(options("streamed", "v2")).onTableChanged(
                    new AlterTableAddColumnEvent(Arrays.asList(ColumnSpec.of("w", DataTypes.INT()))));
            // After the change, all three rows are present with the new column w as null, so the
            // listener flushed the buffer before altering.
            assertEquals(Arrays.asList("1,a,null", "2,b,null", "3,c,null"),
                    WelraRioTestServer.query("SELECT * FROM " + DB + ".streamed ORDER BY id"));
            // Reaches the running sink through the registry and casts its stream load manager's
            // schema-change lock.
            ReentrantLock lock = (ReentrantLock) WelraRioDynamicTableSink.getSinkFunctionV2s()
                    .get(StreamLoadUtils.getTableUniqueKey(DB, "streamed")).getStreamLoadManager().getSchemaChangeLock();
            // The lock must be released after the change, or later loads would stay blocked behind
            // it.
            assertFalse(lock.isLocked());
        } finally {
            job.getJobClient().get().cancel().get();
        }
    }

    /** Sends three rows, which the chained sink buffers, then idles until cancelled. */
    private static class RowsThenIdle implements SourceFunction<Row> {
        private volatile boolean running = true;

        @Override
        public void run(SourceContext<Row> ctx) throws Exception {
            ctx.collect(Row.of(1, "a"));
            ctx.collect(Row.of(2, "b"));
            ctx.collect(Row.of(3, "c"));
            // Counted down only after all three collect calls have returned.
            ROWS_SENT.countDown();
            while (running) {
                Thread.sleep(50);
            }
        }

        @Override
        public void cancel() {
            running = false;
        }
    }
}
