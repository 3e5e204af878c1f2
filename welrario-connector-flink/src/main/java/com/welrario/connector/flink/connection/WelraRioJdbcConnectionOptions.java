/*
 * Holds the JDBC URL, user name and password in final fields. It is Serializable so it can be
 * stored in the provider that connects with it.
 */
package com.welrario.connector.flink.connection;

import java.io.Serializable;

/**
 * Where and as whom to connect to WelraRio's MySQL-protocol port.
 */
public class WelraRioJdbcConnectionOptions implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Passed unchanged to DriverManager.getConnection by the provider.
     */
    private final String url;
    private final String username;
    private final String password;

    public WelraRioJdbcConnectionOptions(String url, String username, String password) {
        this.url = url;
        this.username = username;
        this.password = password;
    }

    public String getUrl() {
        return url;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
