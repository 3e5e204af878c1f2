/*
 * Starts a streaming INSERT through the sink into example.clicks inside this JVM and waits until
 * that sink has registered itself. It then applies the column changes named by the program
 * arguments through a schema-change listener and prints the table's columns before and after. A
 * single Configuration feeds both the sink DDL, which copies every entry into its WITH clause, and
 * the listener, so both address the same table. The source emits three rows and then idles, which
 * keeps the sink open while the changes run. The finally block cancels the job so that main can
 * return.
 */
package com.welrario.connector.flink.table.sink.listener;

import com.welrario.connector.flink.client.WelraRioClient;
import com.welrario.connector.flink.connection.WelraRioJdbcConnectionOptions;
import com.welrario.connector.flink.table.sink.WelraRioDynamicTableSink;
import com.welrario.connector.flink.table.sink.WelraRioSinkOptions;
import com.welrario.connector.flink.utils.JDBCUtils;
import com.welrario.data.load.stream.StreamLoadUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
import org.apache.flink.table.types.logical.utils.LogicalTypeParser;
import org.apache.flink.table.types.utils.TypeConversions;
import org.apache.flink.types.Row;

/**
 * The host's part of the schema-change job: runs an INSERT job into a welrario v2 sink table in
 * this JVM, then fires the events that its arguments name at the listener built from the same
 * options. Arguments: "add:NAME:TYPE" and "modify:NAME:TYPE" (a column of clicks: id, page), such
 * as add:score:INT modify:page:VARCHAR(128). Needs the stand-in on 127.0.0.1:19030 and :18030.
 */
public class SchemaChangeExample {

    public static void main(String[] args) throws Exception {
        // The endpoint can be overridden through a system property; it becomes the host:port part
        // of the JDBC URL.
        String endpoint = System.getProperty("welrario.endpoint", "127.0.0.1:19030");
        Configuration config = new Configuration();
        config.set(WelraRioSinkOptions.JDBC_URL, "jdbc:mysql://" + endpoint);
        config.set(WelraRioSinkOptions.LOAD_URL, System.getProperty("welrario.load-url", "127.0.0.1:18030"));
        config.set(WelraRioSinkOptions.DATABASE_NAME, "example");
        config.set(WelraRioSinkOptions.TABLE_NAME, "clicks");
        config.set(WelraRioSinkOptions.USERNAME, "welrario");
        config.set(WelraRioSinkOptions.PASSWORD, "welrario");
        WelraRioSinkOptions options = new WelraRioSinkOptions(config);
        // This client creates the database and table before the job starts and is closed by
        // try-with-resources.
        try (WelraRioClient client = new WelraRioClient(new WelraRioJdbcConnectionOptions(
                options.getJdbcUrl(), options.getUsername(), options.getPassword()))) {
            client.executeDDL("CREATE DATABASE IF NOT EXISTS example");
            // page starts as VARCHAR(64) to match the original spec built below. IF NOT EXISTS
            // keeps a table from an earlier run, including any columns added then.
            client.executeDDL("CREATE TABLE IF NOT EXISTS example.clicks (id INT, page VARCHAR(64))");
        }

        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        env.setParallelism(1);
        StreamTableEnvironment tableEnv = StreamTableEnvironment.create(env);
        // returns is needed because the row's field names and types cannot be inferred from a
        // SourceFunction of Row.
        tableEnv.createTemporaryView("clicks_source", env.addSource(new Clicks())
                .returns(Types.ROW_NAMED(new String[] {"id", "page"}, Types.INT, Types.STRING)));
        StringBuilder ddl = new StringBuilder("CREATE TABLE clicks (id INT, page STRING) WITH ('connector'='welrario'");
        // Each configuration entry is written as 'key'='value', so the table carries the same
        // URLs, names and credentials as the listener.
        config.toMap().forEach((key, value) -> ddl.append(String.format(", '%s'='%s'", key, value)));
        tableEnv.executeSql(ddl.append(")").toString());
        // executeSql returns once the job is submitted; the job keeps running until it is
        // cancelled in finally.
        TableResult job = tableEnv.executeSql("INSERT INTO clicks SELECT * FROM clicks_source");
        try {
            // Polls the registry of v2 sink functions, keyed by database and table, until the sink
            // has opened. There is no timeout.
            String key = StreamLoadUtils.getTableUniqueKey("example", "clicks");
            while (WelraRioDynamicTableSink.getSinkFunctionV2s().get(key) == null) {
                Thread.sleep(100);
            }
            Thread.sleep(1000);

            List<ColumnSpec> original = Arrays.asList(ColumnSpec.of("id", DataTypes.INT()), ColumnSpec.of("page", DataTypes.VARCHAR(64)));
            List<ColumnSpec> added = new ArrayList<>();
            // modified starts as a copy of original, so any column not named in a modify argument
            // keeps its type.
            List<ColumnSpec> modified = new ArrayList<>(original);
            for (String arg : args) {
                // A limit of 3 keeps all text after the second colon as the type; for example
                // "modify:page:VARCHAR(128)" splits into modify, page and VARCHAR(128).
                String[] parts = arg.split(":", 3);
                ColumnSpec column = ColumnSpec.of(parts[1], TypeConversions.fromLogicalToDataType(LogicalTypeParser.parse(parts[2])));
                // Any prefix other than add is treated as modify.
                if ("add".equals(parts[0])) {
                    added.add(column);
                } else {
                    // Replaces the column with the same name; a name that matches no column leaves
                    // the list unchanged.
                    modified.replaceAll(c -> c.getName().equals(parts[1]) ? column : c);
                }
            }
            WelraRioSchemaChangeListener listener = new WelraRioSchemaChangeListener(options);
            System.out.println("columns before: " + columns(options));
            // The add event is fired only when at least one add argument was given.
            if (!added.isEmpty()) {
                listener.onTableChanged(new AlterTableAddColumnEvent(added));
            }
            // The modify event is always fired. With no modify arguments, the old and new specs
            // are equal.
            listener.onTableChanged(new AlterTableModifyColumnTypeEvent(new SchemaSpec(original), new SchemaSpec(modified)));
            System.out.println("columns after:  " + columns(options));
        } finally {
            // Cancels the job and waits for the cancellation. This runs even if a change throws,
            // so the idle source stops.
            job.getJobClient().get().cancel().get();
        }
    }

    /**
     * Opens a fresh client from the sink options and lists each column of example.clicks as "name
     * type".
     */
    private static List<String> columns(WelraRioSinkOptions options) throws Exception {
        try (WelraRioClient client = new WelraRioClient(JDBCUtils.getJDBCOptions(options))) {
            return client.getTableSchemaByTableAndDBName("clicks", "example").getColumns().stream()
                    .map(c -> c.getName() + " " + c.getColumnType()).collect(Collectors.toList());
        }
    }

    /** A few clicks, then idle until cancelled. */
    private static class Clicks implements SourceFunction<Row> {
        /**
         * volatile because cancel writes this field on another thread while run reads it in its
         * loop.
         */
        private volatile boolean running = true;

        @Override
        public void run(SourceContext<Row> ctx) throws Exception {
            // Emits ids 1 to 3 with pages /page/1 to /page/3.
            for (int i = 1; i <= 3; i++) {
                ctx.collect(Row.of(i, "/page/" + i));
            }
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
