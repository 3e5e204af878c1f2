/*
 * Translates column types between Flink and WelraRio in both directions, and judges whether a
 * WelraRio column type can be changed to another. toWelraRioType renders a Flink type as WelraRio
 * DDL text, handles one level of arrays and takes NOT NULL from the outer type. fromWelraRioType
 * turns a type name, precision and scale back into a nullable Flink type. isTransferable
 * normalises both type strings through parseType and compares them by family, ranking integer
 * widths by their order in INTEGER_TYPES.
 */
package com.welrario.connector.flink.utils;

import java.util.Arrays;
import java.util.List;

import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.ArrayType;
import org.apache.flink.table.types.logical.CharType;
import org.apache.flink.table.types.logical.DecimalType;
import org.apache.flink.table.types.logical.LogicalType;
import org.apache.flink.table.types.logical.VarCharType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utils for mapping WelraRio types to Flink types, and vice versa.
 */
public class WelraRioTypeUtil {

    private static final Logger LOG = LoggerFactory.getLogger(WelraRioTypeUtil.class);

    /**
     * Fractional-second digits given to rewritten TIME columns by SchemaUtils.inferTableSchema.
     */
    public static final int PG_TIMESTAMP_TIME_PRECISION = 6;
    public static final String SR_TINYINT = "TINYINT";
    public static final String SR_SMALLINT = "SMALLINT";
    public static final String SR_INTEGER = "INT";
    public static final String SR_BIGINT = "BIGINT";
    public static final String SR_FLOAT = "FLOAT";
    public static final String SR_DOUBLE = "DOUBLE";
    public static final String SR_DECIMAL = "DECIMAL";
    public static final String SR_DATE = "DATE";
    public static final String SR_DATETIME = "DATETIME";
    public static final String SR_CHAR = "CHAR";
    public static final String SR_STRING = "STRING";
    public static final String SR_BOOLEAN = "BOOLEAN";
    public static final String SR_VARCHAR = "VARCHAR";
    public static final String SR_BINARY = "BINARY";
    public static final String SR_VARBINARY = "VARBINARY";
    /**
     * Upper bound on VARCHAR length in generated DDL; longer Flink strings are clamped to it, and
     * WelraRio STRING is read back as a VARCHAR of this length.
     */
    public static final int MAX_VARCHAR_LENGTH = 65533;
    public static final int SR_TIMESTAMP_TIME_PRECISION = 6;

    /**
     * Integer types in the order of their width.
     */
    private static final List<String> INTEGER_TYPES =
            Arrays.asList(SR_TINYINT, SR_SMALLINT, SR_INTEGER, SR_BIGINT);

    public static String toWelraRioType(DataType type) {
        LogicalType logicalType = type.getLogicalType();
        String jdbcType;
        if (logicalType instanceof ArrayType) {
            // Element types go through the LogicalType overload, which has no ARRAY case and adds
            // no NOT NULL, so ARRAY<INT> gives INT[] and a nested array throws.
            jdbcType = String.format("%s[]", toWelraRioType(((ArrayType) logicalType).getElementType()));
        } else {
            jdbcType = toWelraRioType(logicalType);
        }
        // A non-nullable INT becomes INT NOT NULL; for arrays the suffix follows the array itself,
        // as in INT[] NOT NULL.
        if (!logicalType.isNullable()) {
            return String.format("%s NOT NULL", jdbcType);
        }
        return jdbcType;
    }

    private static String toWelraRioType(LogicalType logicalType) {
        switch (logicalType.getTypeRoot()) {
            case TINYINT:
                return SR_TINYINT;
            case SMALLINT:
                return SR_SMALLINT;
            case INTEGER:
                return SR_INTEGER;
            case BIGINT:
                return SR_BIGINT;
            case FLOAT:
                return SR_FLOAT;
            case DOUBLE:
                return SR_DOUBLE;
            case DECIMAL:
                return String.format("%s(%s, %s)",
                        SR_DECIMAL,
                        ((DecimalType) logicalType).getPrecision(),
                        ((DecimalType) logicalType).getScale());
            case DATE:
                return SR_DATE;
            // Timestamp precision is dropped, and both timestamp kinds render as plain DATETIME.
            case TIMESTAMP_WITHOUT_TIME_ZONE:
            case TIMESTAMP_WITH_LOCAL_TIME_ZONE:
                return SR_DATETIME;
            case CHAR:
                return String.format("%s(%s)", SR_CHAR, ((CharType) logicalType).getLength());
            case VARCHAR:
                final VarCharType varCharType = ((VarCharType) logicalType);
                // Flink STRING is VARCHAR(2147483647), so it renders as VARCHAR(65533);
                // VARCHAR(100) stays VARCHAR(100).
                if (varCharType.getLength() > MAX_VARCHAR_LENGTH) {
                    return String.format("%s(%s)", SR_VARCHAR, MAX_VARCHAR_LENGTH);
                } else {
                    return String.format("%s(%s)", SR_VARCHAR, varCharType.getLength());
                }
            case BOOLEAN:
                return SR_BOOLEAN;
            // Types with no case above, including BINARY, VARBINARY and TIME, cannot be used to
            // create tables.
            default:
                throw new UnsupportedOperationException(
                        String.format(
                                "WelraRio doesn't support to create tables with type: %s.", logicalType));
        }
    }

    /**
     * The type name is matched case-insensitively and unknown names throw. For CHAR and VARCHAR,
     * precision is used as the length, and so for BINARY and VARBINARY.
     */
    public static DataType fromWelraRioType(String columnTypeName, int precision, int scale) {
        switch (columnTypeName.toUpperCase()) {
            case SR_BOOLEAN:
                return DataTypes.BOOLEAN();
            case SR_SMALLINT:
                return DataTypes.SMALLINT();
            case SR_TINYINT:
                return DataTypes.TINYINT();
            case SR_INTEGER:
                return DataTypes.INT();
            case SR_BIGINT:
                return DataTypes.BIGINT();
            case SR_DOUBLE:
                return DataTypes.DOUBLE();
            case SR_FLOAT:
                return DataTypes.FLOAT();
            case SR_DECIMAL:
                // A precision of zero or less falls back to DECIMAL(38, 18), and the given scale
                // is then ignored.
                if (precision > 0) {
                    return DataTypes.DECIMAL(precision, scale);
                } else {
                    return DataTypes.DECIMAL(38, 18);
                }
            case SR_CHAR:
                return DataTypes.CHAR(precision);
            case SR_VARCHAR:
                return DataTypes.VARCHAR(precision);
            case SR_STRING:
                // STRING has no length of its own, so it reads as VARCHAR(65533), which
                // toWelraRioType renders back as VARCHAR(65533) rather than STRING.
                return DataTypes.VARCHAR(MAX_VARCHAR_LENGTH);
            case SR_BINARY:
                return DataTypes.BINARY(precision);
            case SR_VARBINARY:
                return DataTypes.VARBINARY(precision);
            case SR_DATE:
                return DataTypes.DATE();
            case SR_DATETIME:
                return DataTypes.TIMESTAMP();
            default:
                throw new UnsupportedOperationException(
                        String.format("FromJDBCType not support welraRio type '%s' yet", columnTypeName));
        }
    }

    /**
     * Whether WelraRio can change a column from one type to the other without losing values: an
     * integer to a wider integer, FLOAT to DOUBLE, CHAR or VARCHAR to a VARCHAR at least as long,
     * DECIMAL to a DECIMAL with no fewer integer and fraction digits, or a type to itself. Both
     * toWelraRioType output ("VARCHAR(20) NOT NULL") and WelraRio's COLUMN_TYPE text ("int(11)",
     * "decimal(10,2)") are read: case, NOT NULL and integer display widths do not count.
     */
    public static boolean isTransferable(String fromType, String toType) {
        String[] from = parseType(fromType);
        String[] to = parseType(toType);
        // Equal parses cover changes that differ only in case, NOT NULL or display width, such as
        // int(11) to INT NOT NULL.
        if (Arrays.equals(from, to)) {
            return true;
        }
        int fromRank = INTEGER_TYPES.indexOf(from[0]);
        int toRank = INTEGER_TYPES.indexOf(to[0]);
        if (fromRank >= 0 && toRank >= 0) {
            // When both sides are integers, SMALLINT to BIGINT ranks 1 < 3 and passes, while
            // BIGINT to INT is a narrowing and fails.
            return fromRank < toRank;
        }
        if (SR_FLOAT.equals(from[0]) && SR_DOUBLE.equals(to[0])) {
            return true;
        }
        if ((SR_CHAR.equals(from[0]) || SR_VARCHAR.equals(from[0])) && SR_VARCHAR.equals(to[0])
                && from.length == 2 && to.length == 2) {
            return Integer.parseInt(to[1]) >= Integer.parseInt(from[1]);
        }
        if (SR_DECIMAL.equals(from[0]) && SR_DECIMAL.equals(to[0]) && from.length == 3 && to.length == 3) {
            int fromScale = Integer.parseInt(from[2]);
            int toScale = Integer.parseInt(to[2]);
            // Neither the scale nor the integer digits (precision minus scale) may shrink.
            // DECIMAL(10,2) to DECIMAL(12,3) keeps 9 >= 8 and passes; DECIMAL(10,2) to
            // DECIMAL(10,3) leaves 7 < 8 and fails.
            return toScale >= fromScale
                    && Integer.parseInt(to[1]) - toScale >= Integer.parseInt(from[1]) - fromScale;
        }
        return false;
    }

    /**
     * "decimal(10, 2) NOT NULL" gives {"DECIMAL", "10", "2"}; "int(11)" gives {"INT"}.
     */
    private static String[] parseType(String type) {
        // Uppercases the text, drops a trailing NOT NULL and removes all spaces, so decimal(10, 2)
        // not null becomes DECIMAL(10,2).
        String text = type.trim().toUpperCase().replaceAll("\\s+NOT\\s+NULL$", "").replace(" ", "");
        int open = text.indexOf('(');
        if (open < 0) {
            // Only the bare name INTEGER is folded into INT.
            return new String[] {"INTEGER".equals(text) ? SR_INTEGER : text};
        }
        String name = text.substring(0, open);
        // Integer display widths are discarded, so int(11) and INT parse alike.
        if (INTEGER_TYPES.contains(name)) {
            return new String[] {name};
        }
        // The arguments are the comma-separated text up to the first closing parenthesis, kept as
        // strings for the caller to parse.
        String[] args = text.substring(open + 1, text.indexOf(')')).split(",");
        String[] result = new String[args.length + 1];
        result[0] = name;
        System.arraycopy(args, 0, result, 1, args.length);
        return result;
    }
}
