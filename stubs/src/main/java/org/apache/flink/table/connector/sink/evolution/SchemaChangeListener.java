/*
 * Stand-in for a type of the Flink runtime with schema evolution that hosts this connector; that
 * runtime is not in Apache Flink's artifacts. It holds only what the connector calls.
 */
package org.apache.flink.table.connector.sink.evolution;

/** Called by the runtime when the source table's schema changes. */
public interface SchemaChangeListener {
    void onTableChanged(SchemaChangeEvent schemaChangeEvent);
}
