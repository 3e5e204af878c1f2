package com.welrario.connector.flink.row.sink;

import java.io.Serializable;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.table.api.TableSchema;

/**
 * Turns one input record into the values of the WelraRio table's columns.
 */
public interface WelraRioIRowTransformer<T> extends Serializable {

    void setTableSchema(TableSchema tableSchema);

    void setRuntimeContext(RuntimeContext ctx);

    /**
     * With supportUpsertDelete the row kind follows the column values as WelraRio's __op: 0
     * writes the row, 1 deletes it by key.
     */
    Object[] transform(T record, boolean supportUpsertDelete);

    int getFieldNumbers();
}
