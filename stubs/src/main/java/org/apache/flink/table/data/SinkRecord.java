/*
 * Stand-in for a type of the Flink runtime with schema evolution that hosts this connector; that
 * runtime is not in Apache Flink's artifacts. It holds only what the connector calls.
 */
package org.apache.flink.table.data;

/** A row on its way to a sink. */
public class SinkRecord {
    private final RowData row;

    public SinkRecord(RowData row) {
        this.row = row;
    }

    public RowData getRow() {
        return row;
    }
}
