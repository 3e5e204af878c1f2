/*
 * Holds one WelraRio table's columns, key model and key column names, as WelraRioClient builds
 * them from information_schema rows. Columns are also indexed by name. The index is rebuilt
 * whenever the list is set, so getColumnByName matches getColumns.
 */
package com.welrario.connector.flink.catalog;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * WelraRio's table schema,uses to store the column info of the table.
 */
 
public class WelraRioTableSchema {

    /**
     * Name of WelraRio table.
     */
    private final String tableName;
    /**
     * All schema info from WelraRio table.
     * contain :
     * {"COLUMN_NAME","ORDINAL_POSITION","COLUMN_DEFAULT","IS_NULLABLE","DATA_TYPE"
     * ,"CHARACTER_MAXIMUM_LENGTH","NUMERIC_PRECISION", "NUMERIC_SCALE","COLUMN_TYPE","COLUMN_KEY"};
     */
    private List<Column> columns;
    /**
     * type of table
     */
    private final KeyType keyType;
    /**
     * keys of table
     */
    private final List<String> indexKeys;

    /**
     * cache of columns
     */
    private Map<String, Column> nameToColumns;

    /**
     * NOT_KEY marks a column outside the table's key.
     */
    public enum KeyType {
        NOT_KEY,
        AGGREGATE_KEY,
        UNIQUE_KEY,
        PRIMARY_KEY,
        DUPLICATE_KEY;

        /**
         * Matching ignores case, so "pri" gives PRIMARY_KEY. Any other text gives NOT_KEY, and
         * null throws NullPointerException from toUpperCase.
         */
        public static KeyType getType(String type) {
            switch (type.toUpperCase()) {
                case "DUP":
                    return DUPLICATE_KEY;
                case "AGG":
                    return AGGREGATE_KEY;
                case "PRI":
                    return PRIMARY_KEY;
                case "UNI":
                    return UNIQUE_KEY;
                default:
                    return NOT_KEY;
            }
        }
    }

    public WelraRioTableSchema(String tableName, List<Column> columns, KeyType keyType, List<String> indexKeys) {
        this.tableName = tableName;
        this.columns = columns;
        this.keyType = keyType;
        this.indexKeys = indexKeys;
        // Collectors.toMap throws IllegalStateException if two columns share a name, so names in
        // the list must be unique.
        this.nameToColumns = columns.stream().collect(Collectors.toMap(Column::getName, column -> column));
    }

    public String getTableName() {
        return tableName;
    }

    public void setColumns(List<Column> updateColumns) {
        this.columns = updateColumns;
        // The name index is rebuilt from the new list, so lookups no longer find dropped columns.
        // The same unique-name rule applies.
        this.nameToColumns = this.columns.stream().collect(Collectors.toMap(Column::getName, column -> column));
    }

    public List<Column> getColumns() {
        return columns;
    }

    public Column getColumnByName(String columnName) {
        // Returns null for a name that is not in the current list.
        return nameToColumns.get(columnName);
    }

    public KeyType getKeyType() {
        return keyType;
    }

    public String[] getIndexKeys() {
        // Builds a new array on each call, in the order the key names were added.
        return indexKeys.toArray(new String[0]);
    }
}
