/*
 * Stand-in for a type of the Flink runtime with schema evolution that hosts this connector; that
 * runtime is not in Apache Flink's artifacts. It holds only what the connector calls.
 */
package org.apache.flink.table.connector.sink.evolution;

import org.apache.flink.table.data.ColumnSpec;

import java.util.List;

/** The source table gained columns. */
public class AlterTableAddColumnEvent implements SchemaChangeEvent {
    private final List<ColumnSpec> addedColumns;

    public AlterTableAddColumnEvent(List<ColumnSpec> addedColumns) {
        this.addedColumns = addedColumns;
    }

    public List<ColumnSpec> getAddedColumns() {
        return addedColumns;
    }

    @Override
    public String toString() {
        return "AlterTableAddColumnEvent" + addedColumns;
    }
}
