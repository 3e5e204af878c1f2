/*
 * Checks that schema inference turns a scale-0 DECIMAL primary-key column into BIGINT when its
 * precision fits and into STRING otherwise, keeping NOT NULL in both cases.
 */
package com.welrario.connector.flink.utils;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SchemaUtilsTest {

    @Test
    void keyDecimalsBecomeBigintOnlyWhenTheyFit() {
        // Any DECIMAL(18,0) value fits in a long, but DECIMAL(19,0) can exceed
        // 9223372036854775807, so b becomes STRING.
        Schema schema = SchemaUtils.inferTableSchema(Schema.newBuilder()
                .column("a", DataTypes.DECIMAL(18, 0).notNull())
                .column("b", DataTypes.DECIMAL(19, 0).notNull())
                .primaryKey("a", "b").build());
        assertEquals(Arrays.asList(DataTypes.BIGINT().notNull(), DataTypes.STRING().notNull()),
                schema.getColumns().stream().map(c -> ((Schema.UnresolvedPhysicalColumn) c).getDataType())
                        .collect(Collectors.toList()));
    }
}
