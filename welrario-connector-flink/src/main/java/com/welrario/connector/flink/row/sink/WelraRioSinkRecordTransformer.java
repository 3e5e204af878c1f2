/*
 * Adapts sink records to the row transformer contract by passing every call to one table-row
 * transformer built from the given row type information. The schema and runtime context go to that
 * inner transformer, so whatever setup order it needs before transform applies here unchanged.
 * transform only unwraps the record's row and passes the upsert/delete flag through.
 */
package com.welrario.connector.flink.row.sink;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.SinkRecord;

public class WelraRioSinkRecordTransformer<T> implements WelraRioIRowTransformer<SinkRecord> {

    private final WelraRioTableRowTransformer rowTransformer;

    public WelraRioSinkRecordTransformer(TypeInformation<RowData> rowDataTypeInfo) {
        this.rowTransformer = new WelraRioTableRowTransformer(rowDataTypeInfo);
    }

    @Override
    public void setTableSchema(TableSchema tableSchema) {
        rowTransformer.setTableSchema(tableSchema);
    }

    @Override
    public void setRuntimeContext(RuntimeContext ctx) {
        rowTransformer.setRuntimeContext(ctx);
    }

    @Override
    public Object[] transform(SinkRecord record, boolean supportUpsertDelete) {
        return rowTransformer.transform(record.getRow(), supportUpsertDelete);
    }

    @Override
    public int getFieldNumbers() {
        return rowTransformer.getFieldNumbers();
    }
}
