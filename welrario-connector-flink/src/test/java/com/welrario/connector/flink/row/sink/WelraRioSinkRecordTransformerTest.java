/*
 * Builds a five-column schema, feeds one row to both the row transformer and the SinkRecord
 * transformer, and expects the same values from each: the INT kept as a number, the string,
 * decimal, date and timestamp turned to text, plus a trailing row-kind flag when the second
 * argument is true.
 */
package com.welrario.connector.flink.row.sink;

import java.time.LocalDateTime;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.GenericRowData;
import org.apache.flink.table.data.SinkRecord;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.RowType;
import org.apache.flink.types.RowKind;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class WelraRioSinkRecordTransformerTest {

    @Test
    void sinkRecordGivesTheRowTransformersValues() {
        TableSchema schema = TableSchema.builder().field("id", DataTypes.INT()).field("name", DataTypes.STRING())
                .field("amount", DataTypes.DECIMAL(10, 2)).field("day", DataTypes.DATE())
                .field("ts", DataTypes.TIMESTAMP(6)).build();
        InternalTypeInfo<?> typeInfo = InternalTypeInfo.of((RowType) schema.toPhysicalRowDataType().getLogicalType());
        WelraRioTableRowTransformer rowTransformer = new WelraRioTableRowTransformer((InternalTypeInfo) typeInfo);
        WelraRioSinkRecordTransformer<?> recordTransformer = new WelraRioSinkRecordTransformer<>((InternalTypeInfo) typeInfo);
        rowTransformer.setTableSchema(schema);
        recordTransformer.setTableSchema(schema);

        // RowKind.DELETE is why the sixth expected value is 1; the decimal with unscaled 150 and
        // scale 2 reads 1.50.
        GenericRowData row = GenericRowData.ofKind(RowKind.DELETE, 7, StringData.fromString("x"),
                DecimalData.fromUnscaledLong(150, 10, 2), 19724,
                TimestampData.fromLocalDateTime(LocalDateTime.of(2024, 1, 2, 3, 4, 5, 123456000)));
        // The timestamp text keeps all six fractional digits, matching TIMESTAMP(6).
        Object[] expected = {7, "x", "1.50", "2024-01-02", "2024-01-02 03:04:05.123456", 1};
        assertArrayEquals(expected, rowTransformer.transform(row, true));
        assertArrayEquals(expected, recordTransformer.transform(new SinkRecord(row), true));
        row.setRowKind(RowKind.UPDATE_AFTER);
        // UPDATE_AFTER gives 0 in the same slot, and passing false drops that slot, leaving the
        // five schema fields that getFieldNumbers reports.
        assertEquals(0, recordTransformer.transform(new SinkRecord(row), true)[5]);
        assertEquals(5, recordTransformer.transform(new SinkRecord(row), false).length);
        assertEquals(5, recordTransformer.getFieldNumbers());
    }
}
