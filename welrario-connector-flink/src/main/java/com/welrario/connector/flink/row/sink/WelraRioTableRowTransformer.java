/*
 * Converts Flink's internal RowData into an Object array of column values for WelraRio. The
 * constructor reads the field types from the row type info once and builds a getter and a type
 * root for each field. transform walks them in order, converts each value with toWelraRioValue and
 * may append a delete flag taken from the row kind. setTableSchema must be called before
 * getFieldNumbers, which counts the schema's field names rather than the getters.
 */
package com.welrario.connector.flink.row.sink;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.apache.flink.api.common.functions.RuntimeContext;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.data.DecimalData;
import org.apache.flink.table.data.RowData;
import org.apache.flink.table.data.StringData;
import org.apache.flink.table.data.TimestampData;
import org.apache.flink.table.runtime.typeutils.InternalTypeInfo;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.types.RowKind;

/**
 * Turns a RowData into column values: strings, numbers and booleans as they are; decimals, dates,
 * timestamps and binaries as text.
 */
public class WelraRioTableRowTransformer implements WelraRioIRowTransformer<RowData> {

    private static final long serialVersionUID = 1L;
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSS");

    private final RowData.FieldGetter[] fieldGetters;
    private final LogicalTypeRoot[] fieldTypeRoots;
    private String[] fieldNames;

    public WelraRioTableRowTransformer(TypeInformation<RowData> rowDataTypeInfo) {
        // The cast requires the type info to be an InternalTypeInfo. Any other TypeInformation
        // throws ClassCastException.
        List<LogicalType> fieldTypes = ((InternalTypeInfo<RowData>) rowDataTypeInfo).toRowType().getChildren();
        this.fieldGetters = new RowData.FieldGetter[fieldTypes.size()];
        this.fieldTypeRoots = new LogicalTypeRoot[fieldTypes.size()];
        for (int i = 0; i < fieldGetters.length; i++) {
            fieldGetters[i] = RowData.createFieldGetter(fieldTypes.get(i), i);
            fieldTypeRoots[i] = fieldTypes.get(i).getTypeRoot();
        }
    }

    @Override
    public void setTableSchema(TableSchema tableSchema) {
        this.fieldNames = tableSchema.getFieldNames();
    }

    @Override
    public void setRuntimeContext(RuntimeContext ctx) {
        // Each value is converted at once, so no per-task state is needed.
    }

    @Override
    public Object[] transform(RowData record, boolean supportUpsertDelete) {
        // One extra slot at the end holds the __op flag when upserts and deletes are on. For
        // example, three fields give an array of length four.
        Object[] values = new Object[fieldGetters.length + (supportUpsertDelete ? 1 : 0)];
        for (int i = 0; i < fieldGetters.length; i++) {
            values[i] = toWelraRioValue(fieldTypeRoots[i], fieldGetters[i].getFieldOrNull(record));
        }
        if (supportUpsertDelete) {
            RowKind kind = record.getRowKind();
            // DELETE and UPDATE_BEFORE map to 1, so the old image is removed by key. INSERT and
            // UPDATE_AFTER map to 0 and write the row.
            values[fieldGetters.length] = kind == RowKind.DELETE || kind == RowKind.UPDATE_BEFORE ? 1 : 0;
        }
        return values;
    }

    @Override
    public int getFieldNumbers() {
        // Throws NullPointerException if setTableSchema has not run yet.
        return fieldNames.length;
    }

    private static Object toWelraRioValue(LogicalTypeRoot typeRoot, Object value) {
        // DATE and TIME arrive as int days since the epoch and int milliseconds of the day.
        if (value != null && typeRoot == LogicalTypeRoot.DATE) {
            return LocalDate.ofEpochDay((Integer) value).toString();
        }
        if (value != null && typeRoot == LogicalTypeRoot.TIME_WITHOUT_TIME_ZONE) {
            // Milliseconds are scaled to nanoseconds, and the long literal keeps the product from
            // overflowing int. For example, 3723000 gives 01:02:03.
            return LocalTime.ofNanoOfDay((Integer) value * 1_000_000L).toString();
        }
        if (value instanceof StringData || value instanceof DecimalData) {
            return value.toString();
        }
        if (value instanceof TimestampData) {
            // The pattern always prints six fraction digits, so whole seconds end in .000000.
            return ((TimestampData) value).toLocalDateTime().format(TIMESTAMP_FORMAT);
        }
        if (value instanceof byte[]) {
            // Bytes are decoded as UTF-8, and sequences that are not valid UTF-8 become
            // replacement characters.
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        // Anything else, including null, numbers and booleans, is returned unchanged.
        return value;
    }
}
