/*
 * Stand-in for a type of the Flink runtime with schema evolution that hosts this connector; that
 * runtime is not in Apache Flink's artifacts. It holds only what the connector calls.
 */
package org.apache.flink.table.connector.sink.evolution;

import org.apache.flink.table.data.SchemaSpec;

/** Column types of the source table changed from the original schema to the new one. */
public class AlterTableModifyColumnTypeEvent implements SchemaChangeEvent {
    private final SchemaSpec originalSchema;
    private final SchemaSpec newSchema;

    public AlterTableModifyColumnTypeEvent(SchemaSpec originalSchema, SchemaSpec newSchema) {
        this.originalSchema = originalSchema;
        this.newSchema = newSchema;
    }

    public SchemaSpec getOriginalSchema() {
        return originalSchema;
    }

    public SchemaSpec getNewSchema() {
        return newSchema;
    }

    @Override
    public String toString() {
        return "AlterTableModifyColumnTypeEvent{" + originalSchema + " -> " + newSchema + '}';
    }
}
