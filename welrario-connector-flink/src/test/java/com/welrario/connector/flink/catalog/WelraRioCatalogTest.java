/*
 * Checks the catalog through Flink SQL: setUp gives catalog_test one table, items; one test
 * registers the catalog and compares SHOW DATABASES, SHOW TABLES and DESCRIBE output, and the
 * other leaves out endpoint and expects validation to fail. Each test builds its own batch
 * TableEnvironment, so the catalog name wr never clashes between them.
 */
package com.welrario.connector.flink.catalog;

import com.welrario.connector.flink.WelraRioTestServer;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.table.api.EnvironmentSettings;
import org.apache.flink.table.api.TableEnvironment;
import org.apache.flink.table.api.ValidationException;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.TableNotExistException;
import org.apache.flink.types.Row;
import org.apache.flink.util.CloseableIterator;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WelraRioCatalogTest {

    private static final String DB = "catalog_test";

    @BeforeAll
    static void setUp() throws Exception {
        // recreateDatabase empties the database first, so SHOW TABLES can expect exactly one
        // table.
        WelraRioTestServer.recreateDatabase(DB);
        WelraRioTestServer.execute("CREATE TABLE " + DB + ".items (id BIGINT PRIMARY KEY, title VARCHAR(32), "
                + "weight DOUBLE, born DATE)");
    }

    /**
     * E.g. catalogDdl("'a'='1'") gives CREATE CATALOG wr WITH ('type'='welrario', 'a'='1').
     */
    private static String catalogDdl(String... options) {
        StringBuilder ddl = new StringBuilder("CREATE CATALOG wr WITH ('type'='welrario'");
        for (String option : options) {
            ddl.append(", ").append(option);
        }
        return ddl.append(")").toString();
    }

    private static List<String> rows(TableEnvironment env, String sql) throws Exception {
        List<String> rows = new ArrayList<>();
        // Rows come back in Flink's Row.toString form, e.g. +I[items] for an insert-kind row,
        // which is what the assertions compare against.
        try (CloseableIterator<Row> it = env.executeSql(sql).collect()) {
            it.forEachRemaining(row -> rows.add(row.toString()));
        }
        return rows;
    }

    @Test
    void browsesAndDescribesThroughSql() throws Exception {
        TableEnvironment env = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        env.executeSql(catalogDdl("'database'='" + DB + "'", "'username'='welrario'", "'password'='welrario'",
                "'endpoint'='" + WelraRioTestServer.endpoint() + "'"));
        env.executeSql("USE CATALOG wr");
        assertTrue(rows(env, "SHOW DATABASES").contains("+I[" + DB + "]"));
        assertEquals("[+I[items]]", rows(env, "SHOW TABLES").toString());
        // Columns follow the server table's order, and only id is NOT NULL and carries the key
        // PRI(id).
        assertEquals("[+I[id, BIGINT, false, PRI(id), null, null], "
                        + "+I[title, VARCHAR(32), true, null, null, null], "
                        + "+I[weight, DOUBLE, true, null, null, null], "
                        + "+I[born, DATE, true, null, null, null]]",
                rows(env, "DESCRIBE items").toString());

        // Checked through the Catalog API directly so the exact TableNotExistException type can be
        // asserted.
        assertThrows(TableNotExistException.class,
                () -> env.getCatalog("wr").get().getTable(new ObjectPath(DB, "missing")));
    }

    @Test
    void missingRequiredOptionFailsAtCreate() {
        TableEnvironment env = TableEnvironment.create(EnvironmentSettings.inBatchMode());
        ValidationException error = assertThrows(ValidationException.class, () -> env.executeSql(
                catalogDdl("'database'='" + DB + "'", "'username'='welrario'", "'password'='welrario'")));
        // The ValidationException wraps the catalog factory's error, so the option name is looked
        // for in the cause's message.
        assertTrue(error.getCause().getMessage().contains("endpoint"), error.getCause().getMessage());
    }
}
