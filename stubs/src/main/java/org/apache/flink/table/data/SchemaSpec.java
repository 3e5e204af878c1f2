/*
 * Stand-in for a type of the Flink runtime with schema evolution that hosts this connector; that
 * runtime is not in Apache Flink's artifacts. It holds only what the connector calls.
 */
package org.apache.flink.table.data;

import java.util.List;
import java.util.Optional;

/** The columns of a table, in order. */
public class SchemaSpec {
    private final List<ColumnSpec> columns;

    public SchemaSpec(List<ColumnSpec> columns) {
        this.columns = columns;
    }

    public List<ColumnSpec> getColumns() {
        return columns;
    }

    public Optional<ColumnSpec> getColumn(String name) {
        return columns.stream().filter(c -> c.getName().equals(name)).findFirst();
    }

    @Override
    public String toString() {
        return columns.toString();
    }
}
