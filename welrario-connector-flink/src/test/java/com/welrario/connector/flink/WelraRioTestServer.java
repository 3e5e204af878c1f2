/*
 * Keeps a single server per JVM in a static field and derives every address from its ports;
 * endpoint, loadUrl and jdbcUrl all call start, so any of them starts the server on first use.
 * execute and query open a fresh JDBC connection to the SQL port per call, with the fixed user and
 * password.
 */
package com.welrario.connector.flink;

import com.welrario.stubs.WelraRioServerStub;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the WelraRio stand-in once per test JVM, on MariaDB set up by stubs/mariadb.sh.
 */
public final class WelraRioTestServer {

    public static final String USER = "welrario";
    public static final String PASSWORD = "welrario";
    private static WelraRioServerStub server;

    /**
     * synchronized so test classes run in parallel still share one server; later calls return it
     * unchanged.
     */
    public static synchronized WelraRioServerStub start() {
        if (server == null) {
            server = WelraRioServerStub.start();
        }
        return server;
    }

    public static String endpoint() {
        return "127.0.0.1:" + start().sqlPort();
    }

    public static String loadUrl() {
        return "127.0.0.1:" + start().httpPort();
    }

    public static String jdbcUrl() {
        return "jdbc:mysql://" + endpoint();
    }

    /** Runs statements through the stand-in's SQL port. */
    public static void execute(String... sqls) throws SQLException {
        // One connection for all statements, run in order; the first failing one throws and the
        // rest are skipped.
        try (Connection connection = DriverManager.getConnection(jdbcUrl(), USER, PASSWORD);
             Statement statement = connection.createStatement()) {
            for (String sql : sqls) {
                statement.execute(sql);
            }
        }
    }

    /** The rows of a query, each as its columns' text joined by commas. */
    public static List<String> query(String sql) throws SQLException {
        List<String> rows = new ArrayList<>();
        try (Connection connection = DriverManager.getConnection(jdbcUrl(), USER, PASSWORD);
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                StringBuilder row = new StringBuilder();
                // JDBC column indexes start at 1; a null column appears as the text null.
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.append(i > 1 ? "," : "").append(rs.getString(i));
                }
                rows.add(row.toString());
            }
        }
        return rows;
    }

    /** A new empty database of this name. */
    public static void recreateDatabase(String database) throws SQLException {
        // Drop, then create, so the database is empty even when an earlier run left tables behind.
        execute("DROP DATABASE IF EXISTS " + database, "CREATE DATABASE " + database);
    }
}
