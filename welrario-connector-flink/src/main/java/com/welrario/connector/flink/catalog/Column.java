/*
 * Holds the metadata of one table column as a mutable bean, built empty by the no-argument
 * constructor and then filled field by field through setters. Only setAllowNull converts its
 * input; every other setter stores its value as given, so unset object fields read as null.
 */
package com.welrario.connector.flink.catalog;

/**
 * One column of a WelraRio table schema. Precision and scale stay 0 unless set, and allowNull is
 * false until set.
 */
public class Column {
    private int position;
    private String name;
    private String typeName;
    private boolean allowNull;
    /**
     * Stays null until setKeyType is called; nothing in this class derives it from the other
     * fields.
     */
    private WelraRioTableSchema.KeyType keyType;
    private Object defaultValue;
    /**
     * WelraRio's full COLUMN_TYPE text, such as "varchar(20)" or "decimal(10,2)".
     */
    private String columnType;

    /**
     * Precision and scale are set separately from columnType, so they need not match its text:
     * "decimal(10,2)" can sit beside precision and scale still 0.
     */
    private int precision;
    private int scale;

    public Column() {

    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return typeName;
    }

    public boolean getAllowNull() {
        return allowNull;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public int getPrecision() {
        return precision;
    }

    public int getScale() {
        return scale;
    }


    public void setPosition(int position) {
        this.position = position;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTypeName(String typeName) {
        this.typeName = typeName;
    }

    // Values other than null, "NO" and "YES" leave the current setting unchanged.
    public void setAllowNull(String allowNull) {
        // Null is tested first so equalsIgnoreCase is never called on a null reference; null and
        // "NO" both give false, and matching ignores case, so "yes" gives true.
        if (allowNull == null) {
            this.allowNull = false;
        }
        else if (allowNull.equalsIgnoreCase("NO")) {
            this.allowNull = false;
        } 
        else if (allowNull.equalsIgnoreCase("YES")) {
            this.allowNull = true;
        }
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public WelraRioTableSchema.KeyType getKeyType() {
        return this.keyType;
    }

    public void setKeyType(WelraRioTableSchema.KeyType keyType){
        this.keyType = keyType;
    }

    public String getColumnType() {
        return columnType;
    }

    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

}
