/*
 * Reads one sink table's connection settings, target table, delivery semantic and sink version
 * from Flink's table options into final fields, parsing the semantic into an enum at construction.
 * It is Serializable because the sink function keeps it as a field and Flink ships that function
 * to its tasks. The schema-change listener and JDBCUtils read it too.
 */
package com.welrario.connector.flink.table.sink;

import java.io.Serializable;

import org.apache.flink.configuration.ConfigOption;
import org.apache.flink.configuration.ConfigOptions;
import org.apache.flink.configuration.ReadableConfig;

/**
 * Settings of one welrario sink table.
 */
public class WelraRioSinkOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final ConfigOption<String> JDBC_URL = ConfigOptions.key("jdbc-url").stringType().noDefaultValue()
            .withDescription("JDBC URL of WelraRio's SQL port, such as jdbc:mysql://host:9030.");
    public static final ConfigOption<String> LOAD_URL = ConfigOptions.key("load-url").stringType().noDefaultValue()
            .withDescription("host:port of WelraRio's HTTP stream load port.");
    public static final ConfigOption<String> DATABASE_NAME = ConfigOptions.key("database-name").stringType().noDefaultValue();
    public static final ConfigOption<String> TABLE_NAME = ConfigOptions.key("table-name").stringType().noDefaultValue();
    public static final ConfigOption<String> USERNAME = ConfigOptions.key("username").stringType().noDefaultValue();
    public static final ConfigOption<String> PASSWORD = ConfigOptions.key("password").stringType().noDefaultValue();
    public static final ConfigOption<String> SINK_SEMANTIC = ConfigOptions.key("sink.semantic").stringType()
            .defaultValue(WelraRioSinkSemantic.AT_LEAST_ONCE.getName())
            .withDescription("at-least-once or exactly-once.");
    public static final ConfigOption<String> SINK_VERSION = ConfigOptions.key("sink.version").stringType()
            .defaultValue("v2")
            .withDescription("The schema-change listener flushes and locks a running sink only for v2.");

    /**
     * JDBCUtils replaces any database in this URL with the configured database name.
     */
    private final String jdbcUrl;
    /**
     * Passed to StreamLoadManager as its load address.
     */
    private final String loadUrl;
    private final String databaseName;
    private final String tableName;
    private final String username;
    private final String password;
    /**
     * Always one of the two enum values, because parsing throws in the constructor otherwise.
     */
    private final WelraRioSinkSemantic semantic;
    /**
     * The schema-change listener compares this with v2, ignoring case.
     */
    private final String sinkVersion;

    public WelraRioSinkOptions(ReadableConfig config) {
        // Required options have no default; the factory's validation ensures they are set before
        // this runs.
        this.jdbcUrl = config.get(JDBC_URL);
        this.loadUrl = config.get(LOAD_URL);
        this.databaseName = config.get(DATABASE_NAME);
        this.tableName = config.get(TABLE_NAME);
        this.username = config.get(USERNAME);
        this.password = config.get(PASSWORD);
        // The name is matched ignoring case, so EXACTLY-ONCE works, while an unknown name such as
        // exactly_once throws IllegalArgumentException.
        this.semantic = WelraRioSinkSemantic.fromName(config.get(SINK_SEMANTIC));
        this.sinkVersion = config.get(SINK_VERSION);
    }

    public String getJdbcUrl() {
        return jdbcUrl;
    }

    public String getLoadUrl() {
        return loadUrl;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getTableName() {
        return tableName;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public WelraRioSinkSemantic getSemantic() {
        return semantic;
    }

    public String getSinkVersion() {
        return sinkVersion;
    }
}
