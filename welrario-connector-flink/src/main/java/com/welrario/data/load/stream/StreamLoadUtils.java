package com.welrario.data.load.stream;

/**
 * Helpers shared by the stream load code.
 */
public class StreamLoadUtils {

    /**
     * The key under which a table's running sink is found, such as "db.table".
     */
    public static String getTableUniqueKey(String database, String table) {
        return database + "." + table;
    }
}
