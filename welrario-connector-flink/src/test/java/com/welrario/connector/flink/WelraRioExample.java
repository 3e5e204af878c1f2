/*
 * Runs a small end-to-end session: it creates the example database and visits table over JDBC,
 * feeds a list of Flink SQL statements through a batch TableEnvironment, then reads example.visits
 * back over JDBC and prints each row. The statements first write through a table declared with the
 * connector options, then switch to the catalog and write again through its view of the same
 * table.
 */
package com.welrario.connector.flink;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.TableResult;

/**
 * The host's part of the catalog and sink jobs: SQL against a local Flink TableEnvironment. Needs
 * the WelraRio server (or its stand-in) on 127.0.0.1:19030 (SQL) and 127.0.0.1:18030 (HTTP).
 */
public class WelraRioExample {

    public static void main(String[] args) throws Exception {
        // -Dwelrario.endpoint and -Dwelrario.load-url override these; the first is the SQL port,
        // the second the HTTP load port.
        String endpoint = System.getProperty("welrario.endpoint", "127.0.0.1:19030");
        String loadUrl = System.getProperty("welrario.load-url", "127.0.0.1:18030");
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + endpoint, "welrario", "welrario");
             Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE IF NOT EXISTS example");
            // Created on the server directly, since the Flink CREATE TABLE below only registers a
            // mapping in the session's in-memory catalog.
            statement.execute("CREATE TABLE IF NOT EXISTS example.visits (id INT PRIMARY KEY, page VARCHAR(64), seen DATETIME(6))");
        }

        TableEnvironment env = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        // Order matters: USE CATALOG wr follows the first INSERT, so the first visits is the
        // in-memory table with connector options, while the later DESCRIBE and INSERT resolve in
        // the catalog's example database.
        String[] statements = {
            "CREATE CATALOG wr WITH ('type'='welrario', 'database'='example', 'username'='welrario', "
                    + "'password'='welrario', 'endpoint'='" + endpoint + "')",
            "CREATE TABLE visits (id INT, page STRING, seen TIMESTAMP(6), PRIMARY KEY (id) NOT ENFORCED) WITH ("
                    + "'connector'='welrario', 'jdbc-url'='jdbc:mysql://" + endpoint + "', 'load-url'='" + loadUrl + "', "
                    + "'database-name'='example', 'table-name'='visits', 'username'='welrario', 'password'='welrario')",
            "INSERT INTO visits VALUES (1, '/home', TIMESTAMP '2024-05-01 10:00:00'), (2, '/cart', LOCALTIMESTAMP)",
            "USE CATALOG wr",
            "SHOW DATABASES",
            "SHOW TABLES",
            "DESCRIBE visits",
            "INSERT INTO visits /*+ OPTIONS('load-url'='" + loadUrl + "') */ VALUES (3, '/pay', LOCALTIMESTAMP)",
        };
        for (String sql : statements) {
            System.out.println("> " + sql);
            TableResult result = env.executeSql(sql);
            // await blocks until each job ends, so both INSERTs land before the later statements
            // and the final JDBC read.
            result.await();
            result.print();
        }
        try (Connection connection = DriverManager.getConnection("jdbc:mysql://" + endpoint, "welrario", "welrario");
             ResultSet rows = connection.createStatement().executeQuery("SELECT * FROM example.visits ORDER BY id")) {
            System.out.println("rows in example.visits:");
            while (rows.next()) {
                System.out.printf("  %s | %s | %s%n", rows.getInt(1), rows.getString(2), rows.getString(3));
            }
        }
    }
}
