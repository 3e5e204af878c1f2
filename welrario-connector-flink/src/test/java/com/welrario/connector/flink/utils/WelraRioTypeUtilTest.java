/*
 * Checks which server column types may change to a target type without losing values, and that
 * binary type names map to Flink binary types of the given length.
 */
package com.welrario.connector.flink.utils;

import org.apache.flink.table.api.DataTypes;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WelraRioTypeUtilTest {

    @Test
    void transferableOnlyWithoutLosingValues() {
        // The length suffix, letter case and NOT NULL do not block a widening integer change.
        assertTrue(WelraRioTypeUtil.isTransferable("int(11)", "BIGINT NOT NULL"));
        assertTrue(WelraRioTypeUtil.isTransferable("TINYINT", "SMALLINT"));
        assertFalse(WelraRioTypeUtil.isTransferable("bigint(20)", "INT"));
        assertTrue(WelraRioTypeUtil.isTransferable("float", "DOUBLE"));
        assertFalse(WelraRioTypeUtil.isTransferable("DOUBLE", "FLOAT"));
        assertTrue(WelraRioTypeUtil.isTransferable("char(5)", "VARCHAR(5)"));
        assertTrue(WelraRioTypeUtil.isTransferable("varchar(20)", "VARCHAR(40) NOT NULL"));
        // Text may only grow: 20 to 40 passes and 20 to 10 fails. VARCHAR to CHAR also fails, even
        // at the same length, as the next line shows.
        assertFalse(WelraRioTypeUtil.isTransferable("varchar(20)", "VARCHAR(10)"));
        assertFalse(WelraRioTypeUtil.isTransferable("varchar(20)", "CHAR(20)"));
        assertTrue(WelraRioTypeUtil.isTransferable("decimal(10,2)", "DECIMAL(12, 4)"));
        // 10,2 to 12,4 keeps 8 integer digits and adds scale, so it passes. 10,4 leaves only 6
        // integer digits, and 12,1 drops a fractional digit, so both fail.
        assertFalse(WelraRioTypeUtil.isTransferable("decimal(10,2)", "DECIMAL(10, 4)"));
        assertFalse(WelraRioTypeUtil.isTransferable("decimal(10,2)", "DECIMAL(12, 1)"));
        assertTrue(WelraRioTypeUtil.isTransferable("datetime", "DATETIME NOT NULL"));
        assertFalse(WelraRioTypeUtil.isTransferable("INT", "VARCHAR(20)"));
    }

    @Test
    void readsBinaryColumns() {
        // The length argument sets the Flink type's length; the last argument is 0 for both binary
        // types.
        assertEquals(DataTypes.BINARY(4), WelraRioTypeUtil.fromWelraRioType("binary", 4, 0));
        assertEquals(DataTypes.VARBINARY(16), WelraRioTypeUtil.fromWelraRioType("VARBINARY", 16, 0));
    }
}
