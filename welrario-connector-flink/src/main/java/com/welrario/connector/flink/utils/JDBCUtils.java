package com.welrario.connector.flink.utils;

import com.welrario.connector.flink.connection.WelraRioJdbcConnectionOptions;
import com.welrario.connector.flink.table.sink.WelraRioSinkOptions;

/**
 * Connection settings derived from a sink's options.
 */
public class JDBCUtils {

    /**
     * The sink's database becomes the connection's default database, so unqualified table names
     * resolve in it. A database already in the URL is replaced; URL parameters are kept.
     */
    public static WelraRioJdbcConnectionOptions getJDBCOptions(WelraRioSinkOptions options) {
        String url = options.getJdbcUrl();
        int query = url.indexOf('?');
        String base = query < 0 ? url : url.substring(0, query);
        int path = base.indexOf('/', base.indexOf("//") + 2);
        if (path >= 0) {
            base = base.substring(0, path);
        }
        String params = query < 0 ? "" : url.substring(query);
        return new WelraRioJdbcConnectionOptions(base + "/" + options.getDatabaseName() + params,
                options.getUsername(), options.getPassword());
    }
}
