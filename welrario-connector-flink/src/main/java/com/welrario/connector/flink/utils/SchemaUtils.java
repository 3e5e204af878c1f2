/*
 * Builds Flink schemas from WelraRio table schemas, and adjusts a user-declared Flink schema
 * before use. Both converters map each column's type name, precision and scale through
 * WelraRioTypeUtil.fromWelraRioType. They declare the index keys as the primary key only for
 * unique-key and primary-key tables. inferTableSchema walks the declared columns in order,
 * widening TIME types and rewriting DECIMAL key columns as BIGINT or STRING.
 */
package com.welrario.connector.flink.utils;

import com.welrario.connector.flink.catalog.WelraRioTableSchema;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.TableSchema;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalTypeRoot;
import org.apache.flink.table.types.logical.TimeType;

public class SchemaUtils {

    public static Schema convertToFlinkSchema(WelraRioTableSchema schema) {
        Schema.Builder builder = Schema.newBuilder();
        schema.getColumns().stream().forEach(col -> {
            DataType convertedType = WelraRioTypeUtil.fromWelraRioType(col.getTypeName(), col.getPrecision(), col.getScale());
            // Nullability here follows the column's allow-null flag, whereas the table-schema
            // variant below follows each column's key type.
            builder.column(col.getName(), col.getAllowNull() ? convertedType : convertedType.notNull());
        });
        if (schema.getKeyType() == WelraRioTableSchema.KeyType.UNIQUE_KEY
                || schema.getKeyType() == WelraRioTableSchema.KeyType.PRIMARY_KEY) {
            // Other key types declare no primary key, so the built schema carries none.
            builder.primaryKey(schema.getIndexKeys());
        }
        return builder.build();
    }

    public static TableSchema convertToFlinkTableSchema(WelraRioTableSchema schema) {
        TableSchema.Builder builder = new TableSchema.Builder();
        schema.getColumns().stream().forEach(col -> {
            DataType convertedType = WelraRioTypeUtil.fromWelraRioType(col.getTypeName(), col.getPrecision(), col.getScale());
            // Only key columns become NOT NULL, because fromWelraRioType returns nullable types; a
            // non-key column stays nullable even if WelraRio disallows nulls.
            builder.field(col.getName(), col.getKeyType() == WelraRioTableSchema.KeyType.NOT_KEY ? convertedType : convertedType.notNull());
        });
        if (schema.getKeyType() == WelraRioTableSchema.KeyType.UNIQUE_KEY
                || schema.getKeyType() == WelraRioTableSchema.KeyType.PRIMARY_KEY) {
            builder.primaryKey(schema.getIndexKeys());
        }
        return builder.build();
    }

    /**
     * 1. Rewrite time type to time(6); 2. Rewrite decimal pk types to bigint or string.
     */
    public static Schema inferTableSchema(Schema originSchema) {
        Optional<Schema.UnresolvedPrimaryKey> optionalPK = originSchema.getPrimaryKey();
        // The key names go into a set only to test membership for each column; an absent key gives
        // an empty set, so no column is treated as a key.
        Set<String> pkNames = new HashSet<>(originSchema.getPrimaryKey()
                .map(Schema.UnresolvedPrimaryKey::getColumnNames)
                .orElse(Collections.emptyList()));
        Schema.Builder builder = Schema.newBuilder();
        originSchema.getColumns().forEach(col -> {
            // Non-physical columns, such as computed or metadata ones, are copied unchanged at
            // their position.
            if (!(col instanceof Schema.UnresolvedPhysicalColumn)) {
                builder.fromColumns(Collections.singletonList(col));
                return;
            }
            Schema.UnresolvedPhysicalColumn phyCol = (Schema.UnresolvedPhysicalColumn) col;
            // A physical column declared with an unresolved type cannot be inspected, so it is
            // also copied unchanged.
            if (!(phyCol.getDataType() instanceof DataType)) {
                builder.fromColumns(Collections.singletonList(col));
                return;
            }
            DataType columnType = (DataType) phyCol.getDataType();
            DataType rewrittenColumnType = rewriteColumnType(columnType);
            if (!pkNames.contains(col.getName())) {
                builder.column(phyCol.getName(), rewrittenColumnType);
                return;
            }
            builder.column(phyCol.getName(), rewritePKDecimalType(rewrittenColumnType));
        });
        // The fresh builder has no key of its own, so the original key columns are declared again
        // once every column has been added.
        optionalPK.ifPresent(pk -> builder.primaryKey(pk.getColumnNames()));
        return builder.build();
    }

    private static DataType rewritePKDecimalType(DataType columnType) {
        if (columnType.getLogicalType().getTypeRoot() != LogicalTypeRoot.DECIMAL) {
            return columnType;
        }
        DecimalType logicalType = (DecimalType) columnType.getLogicalType();
        // DECIMAL(18, 0) becomes BIGINT NOT NULL because it holds at most 18 whole digits;
        // DECIMAL(19, 0) or DECIMAL(10, 2) becomes STRING NOT NULL.
        if (logicalType.getPrecision() <= 18 && logicalType.getScale() <= 0) {
            return DataTypes.BIGINT().notNull();
        }
        return DataTypes.STRING().notNull();
    }

    private static DataType rewriteColumnType(DataType columnType) {
        DataType outputType = columnType;
        if (columnType.getLogicalType() instanceof TimeType) {
            outputType = DataTypes.TIME(WelraRioTypeUtil.PG_TIMESTAMP_TIME_PRECISION);
        }
        // DataTypes.TIME returns a nullable type, so NOT NULL is taken from the original column
        // and applied again; nullable columns keep the rewritten type as is.
        if (!columnType.getLogicalType().isNullable()) {
            return outputType.notNull();
        }
        return outputType;
    }
}
