/*
 * Stand-in for a type of the Flink runtime with schema evolution that hosts this connector; that
 * runtime is not in Apache Flink's artifacts. It holds only what the connector calls.
 */
package org.apache.flink.table.data;

import org.apache.flink.table.types.DataType;

/** A column's name and type. */
public class ColumnSpec {
    private final String name;
    private final DataType dataType;

    private ColumnSpec(String name, DataType dataType) {
        this.name = name;
        this.dataType = dataType;
    }

    public static ColumnSpec of(String name, DataType dataType) {
        return new ColumnSpec(name, dataType);
    }

    public String getName() {
        return name;
    }

    public DataType getDataType() {
        return dataType;
    }

    @Override
    public String toString() {
        return name + " " + dataType;
    }
}
