/*
 * Exercises the JDBC client against client_test: setUp creates an orders table and one shared
 * client, closed once after all tests. The tests read the schema with and without naming the
 * database, look up an unknown table, run an ALTER and wait for its job, and check that refused
 * statements raise WelraRioClientException. Every test works on the same orders table, and
 * alterJobComesBackFinished adds a note column to it.
 */
package com.welrario.connector.flink.client;

import com.welrario.connector.flink.WelraRioTestServer;
import com.welrario.connector.flink.catalog.Column;
import com.welrario.connector.flink.catalog.WelraRioTableSchema;
import com.welrario.connector.flink.client.exception.WelraRioClientException;
import com.welrario.connector.flink.connection.WelraRioJdbcConnectionOptions;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class WelraRioClientTest {

    private static final String DB = "client_test";
    private static WelraRioClient client;

    @BeforeAll
    static void setUp() throws Exception {
        WelraRioTestServer.recreateDatabase(DB);
        WelraRioTestServer.execute("CREATE TABLE " + DB + ".orders (id INT PRIMARY KEY, name VARCHAR(20), "
                + "price DECIMAL(10,2), digest VARBINARY(16))");
        // The URL names client_test as the default database, which the schema lookup without a
        // database name relies on.
        client = new WelraRioClient(new WelraRioJdbcConnectionOptions(WelraRioTestServer.jdbcUrl() + "/" + DB,
                WelraRioTestServer.USER, WelraRioTestServer.PASSWORD));
    }

    @AfterAll
    static void tearDown() {
        client.close();
    }

    @Test
    void readsTableSchemaWithAndWithoutDatabase() throws Exception {
        // Both lookups must give the same schema, so one assertion block checks each.
        for (WelraRioTableSchema schema : Arrays.asList(client.getTableSchemaByTableAndDBName("orders", DB),
                client.getTableSchemaByTable("orders"))) {
            assertEquals(Arrays.asList("id", "name", "price", "digest"),
                    schema.getColumns().stream().map(Column::getName).collect(Collectors.toList()));
            assertEquals(WelraRioTableSchema.KeyType.PRIMARY_KEY, schema.getKeyType());
            assertArrayEquals(new String[] {"id"}, schema.getIndexKeys());
            // For string and binary columns precision is the declared length (20, 16); for
            // DECIMAL(10,2) it is 10 with scale 2.
            assertEquals(20, schema.getColumnByName("name").getPrecision());
            assertEquals("varchar(20)", schema.getColumnByName("name").getColumnType());
            assertEquals(10, schema.getColumnByName("price").getPrecision());
            assertEquals(2, schema.getColumnByName("price").getScale());
            assertEquals(16, schema.getColumnByName("digest").getPrecision());
            assertTrue(schema.getColumnByName("digest").getAllowNull());
        }
    }

    @Test
    void unknownTableHasNoColumns() throws Exception {
        // An unknown table comes back as a schema with no columns, not as an exception.
        assertTrue(client.getTableSchemaByTableAndDBName("missing", DB).getColumns().isEmpty());
    }

    @Test
    void alterJobComesBackFinished() throws Exception {
        AlterJob job = client.executeDDLAndGetJob("ALTER TABLE orders ADD COLUMN note VARCHAR(8)", "orders");
        assertNotNull(job.getJobId());
        // Waiting returns an AlterJob with the same id in state FINISHED, after which the new note
        // column shows in the schema.
        AlterJob finished = client.waitForAlterTaskFinishedUntilTimeOut(job);
        assertEquals(AlterJob.AlterJobState.FINISHED, finished.getState());
        assertEquals(job.getJobId(), finished.getJobId());
        assertNotNull(client.getTableSchemaByTableAndDBName("orders", DB).getColumnByName("note"));
    }

    @Test
    void refusedStatementsRaiseClientException() {
        // Dropping a column that does not exist is refused, and all three entry points must report
        // it as the same exception type.
        assertThrows(WelraRioClientException.class, () -> client.executeDDL("ALTER TABLE orders DROP COLUMN nothing"));
        assertThrows(WelraRioClientException.class,
                () -> client.executeDDLAndGetJob("ALTER TABLE orders DROP COLUMN nothing", "orders"));
        assertThrows(WelraRioClientException.class, () -> client.executeQuery("SELECT * FROM missing", rs -> rs));
    }
}
