/*
 * Keeps one JDBC connection, opens it on first use and opens a new one when the cached connection
 * fails a validity check. close releases it. Both methods are synchronized, so threads sharing a
 * provider get the same connection object. The connection field is transient, so a deserialized
 * provider starts with none and connects on its next getConnection call.
 */
package com.welrario.connector.flink.connection;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens one JDBC connection lazily and hands it out again while it is valid.
 */
public class WelraRioJdbcConnectionProvider implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(WelraRioJdbcConnectionProvider.class);
    private static final String DRIVER_CLASS = "com.mysql.cj.jdbc.Driver";
    private static final int VALID_CHECK_TIMEOUT_SECONDS = 5;

    private final WelraRioJdbcConnectionOptions options;
    private transient Connection connection;

    public WelraRioJdbcConnectionProvider(WelraRioJdbcConnectionOptions options) {
        this.options = options;
    }

    public synchronized Connection getConnection() throws SQLException, ClassNotFoundException {
        // isValid waits up to 5 seconds. A closed or broken connection is replaced rather than
        // returned.
        if (connection != null && connection.isValid(VALID_CHECK_TIMEOUT_SECONDS)) {
            return connection;
        }
        // Loading the driver registers it with DriverManager even under a child class loader.
        Class.forName(DRIVER_CLASS);
        LOG.info("[WelraRioJdbcConnectionProvider] connect to {}", options.getUrl());
        connection = DriverManager.getConnection(options.getUrl(), options.getUsername(), options.getPassword());
        return connection;
    }

    public synchronized void close() {
        if (connection == null) {
            return;
        }
        try {
            connection.close();
        } catch (SQLException e) {
            LOG.warn("[WelraRioJdbcConnectionProvider] close connection failed", e);
        } finally {
            // Cleared even when close fails, so the next getConnection opens a fresh connection.
            connection = null;
        }
    }
}
