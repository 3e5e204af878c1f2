/*
 * Exposes the server's schemas and tables to Flink as a catalog. Names come from
 * information_schema queries over one JDBC connection provider, and table schemas come from the
 * client and are converted to Flink schemas. open() must run before any lookup, because it creates
 * the provider and client that every query uses, and a failed first connection surfaces there as
 * CatalogException. Existence checks run a fresh query on each call, since this class keeps no
 * cache. getTable checks existence, then asks the client, then attaches sink options so the
 * returned table can be written through the sink factory.
 */
package com.welrario.connector.flink.catalog;

import com.welrario.connector.flink.client.WelraRioClient;
import com.welrario.connector.flink.client.exception.WelraRioClientException;
import com.welrario.connector.flink.connection.WelraRioJdbcConnectionOptions;
import com.welrario.connector.flink.connection.WelraRioJdbcConnectionProvider;
import com.welrario.connector.flink.table.sink.WelraRioDynamicTableSinkFactory;
import com.welrario.connector.flink.table.sink.WelraRioSinkOptions;
import com.welrario.connector.flink.utils.SchemaUtils;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.table.catalog.AbstractCatalog;
import org.apache.flink.table.catalog.CatalogBaseTable;
import org.apache.flink.table.catalog.CatalogDatabase;
import org.apache.flink.table.catalog.CatalogDatabaseImpl;
import org.apache.flink.table.catalog.CatalogFunction;
import org.apache.flink.table.catalog.CatalogPartition;
import org.apache.flink.table.catalog.CatalogPartitionSpec;
import org.apache.flink.table.catalog.CatalogTable;
import org.apache.flink.table.catalog.ObjectPath;
import org.apache.flink.table.catalog.exceptions.CatalogException;
import org.apache.flink.table.catalog.exceptions.DatabaseNotExistException;
import org.apache.flink.table.catalog.exceptions.FunctionNotExistException;
import org.apache.flink.table.catalog.exceptions.PartitionNotExistException;
import org.apache.flink.table.catalog.exceptions.TableNotExistException;
import org.apache.flink.table.catalog.stats.CatalogColumnStatistics;
import org.apache.flink.table.catalog.stats.CatalogTableStatistics;
import org.apache.flink.table.expressions.Expression;
import org.apache.flink.table.factories.FactoryUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Browses WelraRio's databases and tables. Its tables carry the options of the welrario sink, so
 * they can be written to (the stream load address is added with the 'load-url' option hint).
 * Views, functions and partitions are empty; creating, altering and dropping are unsupported.
 */
public class WelraRioCatalog extends AbstractCatalog {

    private static final Logger LOG = LoggerFactory.getLogger(WelraRioCatalog.class);
    /**
     * Schemas hidden from listDatabases. databaseExists searches that filtered list, so these
     * names also count as missing, and getDatabase and listTables throw DatabaseNotExistException
     * for them.
     */
    private static final List<String> BUILTIN_DATABASES =
            Arrays.asList("information_schema", "mysql", "performance_schema", "sys");

    /**
     * Username and password are kept after open because getTable copies both into every table's
     * sink options.
     */
    private final String username;
    private final String password;
    private final String jdbcUrl;
    /**
     * Transient, so they are not part of any Java serialization of the catalog, and null until
     * open(). A lookup before open dereferences the null provider inside queryNames, whose catch
     * turns that NullPointerException into CatalogException.
     */
    private transient WelraRioJdbcConnectionProvider provider;
    private transient WelraRioClient client;

    /**
     * Stores settings only, and no connection is attempted until open(). database is the default
     * database handed to the base class and is not checked here.
     */
    public WelraRioCatalog(String name, String database, String username, String password, String endpoint) {
        super(name, database);
        this.username = username;
        this.password = password;
        this.jdbcUrl = "jdbc:mysql://" + endpoint;
    }

    @Override
    public void open() throws CatalogException {
        provider = new WelraRioJdbcConnectionProvider(new WelraRioJdbcConnectionOptions(jdbcUrl, username, password));
        client = new WelraRioClient(provider);
        // One getConnection call makes a wrong endpoint or wrong credentials fail now, as a
        // CatalogException naming the URL, instead of on the first listing. The log line is
        // reached only after that succeeds.
        try {
            provider.getConnection();
        } catch (Exception e) {
            throw new CatalogException(String.format("Failed to connect catalog %s to %s", getName(), jdbcUrl), e);
        }
        LOG.info("[WelraRioCatalog] catalog {} opened on {}", getName(), jdbcUrl);
    }

    @Override
    public void close() throws CatalogException {
        // The null check lets close run when open was never called. Only the client is closed
        // here.
        if (client != null) {
            client.close();
        }
    }

    /**
     * Runs a query whose first column holds names and returns them in result order as a new
     * mutable list, which listDatabases relies on when it removes entries. Each param binds as a
     * string to the next ? mark in order. Only the statement and result set are closed here, and
     * the connection stays with the provider. Any exception, including an SQL error, becomes a
     * CatalogException that quotes the SQL.
     */
    private List<String> queryNames(String sql, String... params) {
        try (PreparedStatement statement = provider.getConnection().prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setString(i + 1, params[i]);
            }
            List<String> names = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    names.add(rs.getString(1));
                }
            }
            return names;
        } catch (Exception e) {
            throw new CatalogException(String.format("Failed to run '%s' in catalog %s", sql, getName()), e);
        }
    }

    @Override
    public List<String> listDatabases() throws CatalogException {
        // The query sorts by name, and removing entries afterwards keeps that order.
        List<String> databases = queryNames("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA ORDER BY SCHEMA_NAME");
        // removeAll compares with String.equals, so only exact lower-case matches of the built-in
        // names are dropped.
        databases.removeAll(BUILTIN_DATABASES);
        return databases;
    }

    @Override
    public CatalogDatabase getDatabase(String databaseName) throws DatabaseNotExistException, CatalogException {
        // Each existence check costs one full listing query.
        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(getName(), databaseName);
        }
        // The returned description has no properties and a null comment.
        return new CatalogDatabaseImpl(Collections.emptyMap(), null);
    }

    @Override
    public boolean databaseExists(String databaseName) throws CatalogException {
        // Searches the full filtered listing instead of asking for one name, so a built-in schema
        // reports false even though the server has it.
        return listDatabases().contains(databaseName);
    }

    @Override
    public List<String> listTables(String databaseName) throws DatabaseNotExistException, CatalogException {
        // Checked first so an unknown or built-in database gives DatabaseNotExistException rather
        // than an empty list. Each call therefore runs two queries.
        if (!databaseExists(databaseName)) {
            throw new DatabaseNotExistException(getName(), databaseName);
        }
        // The schema name is bound as a parameter and must match exactly, and the result is sorted
        // by table name.
        return queryNames("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? ORDER BY TABLE_NAME",
                databaseName);
    }

    @Override
    public List<String> listViews(String databaseName) throws DatabaseNotExistException, CatalogException {
        // Returns an empty list without checking the database, so an unknown name gives no
        // exception here.
        return Collections.emptyList();
    }

    @Override
    public CatalogBaseTable getTable(ObjectPath tablePath) throws TableNotExistException, CatalogException {
        // A missing table gives TableNotExistException here rather than a failure from the client.
        if (!tableExists(tablePath)) {
            throw new TableNotExistException(getName(), tablePath);
        }
        try {
            // The client takes the table name first and the database second, the reverse of
            // ObjectPath's order.
            WelraRioTableSchema schema = client.getTableSchemaByTableAndDBName(
                    tablePath.getObjectName(), tablePath.getDatabaseName());
            Map<String, String> options = new HashMap<>();
            // These options make the table resolve to the sink factory. The URL and credentials
            // are this catalog's own, so writes connect as the catalog's user.
            options.put(FactoryUtil.CONNECTOR.key(), WelraRioDynamicTableSinkFactory.IDENTIFIER);
            options.put(WelraRioSinkOptions.JDBC_URL.key(), jdbcUrl);
            options.put(WelraRioSinkOptions.DATABASE_NAME.key(), tablePath.getDatabaseName());
            options.put(WelraRioSinkOptions.TABLE_NAME.key(), tablePath.getObjectName());
            options.put(WelraRioSinkOptions.USERNAME.key(), username);
            options.put(WelraRioSinkOptions.PASSWORD.key(), password);
            // No comment (null) and no partition keys. The columns come from converting the
            // client's schema.
            return CatalogTable.of(SchemaUtils.convertToFlinkSchema(schema), null, Collections.emptyList(), options);
        } catch (WelraRioClientException e) {
            throw new CatalogException(String.format("Failed to get table %s in catalog %s", tablePath, getName()), e);
        }
    }

    @Override
    public boolean tableExists(ObjectPath tablePath) throws CatalogException {
        // True when the exact schema and table pair returns at least one row. It does not go
        // through databaseExists, so the built-in schema list is not consulted here.
        return !queryNames("SELECT TABLE_NAME FROM information_schema.TABLES WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ?",
                tablePath.getDatabaseName(), tablePath.getObjectName()).isEmpty();
    }

    /**
     * Partition listings ignore their arguments and skip any table check, so a missing table also
     * gives an empty list.
     */
    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath tablePath) {
        return Collections.emptyList();
    }

    @Override
    public List<CatalogPartitionSpec> listPartitions(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) {
        return Collections.emptyList();
    }

    @Override
    public List<CatalogPartitionSpec> listPartitionsByFilter(ObjectPath tablePath, List<Expression> filters) {
        return Collections.emptyList();
    }

    @Override
    public CatalogPartition getPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec)
            throws PartitionNotExistException {
        // Always throws, which matches partitionExists always returning false.
        throw new PartitionNotExistException(getName(), tablePath, partitionSpec);
    }

    @Override
    public boolean partitionExists(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) {
        return false;
    }

    @Override
    public List<String> listFunctions(String dbName) {
        return Collections.emptyList();
    }

    @Override
    public CatalogFunction getFunction(ObjectPath functionPath) throws FunctionNotExistException {
        // Always throws, which matches listFunctions being empty and functionExists being false.
        throw new FunctionNotExistException(getName(), functionPath);
    }

    @Override
    public boolean functionExists(ObjectPath functionPath) {
        return false;
    }

    @Override
    public CatalogTableStatistics getTableStatistics(ObjectPath tablePath) {
        // UNKNOWN is returned without running a query, so the planner gets no row counts or column
        // statistics for these tables.
        return CatalogTableStatistics.UNKNOWN;
    }

    @Override
    public CatalogColumnStatistics getTableColumnStatistics(ObjectPath tablePath) {
        return CatalogColumnStatistics.UNKNOWN;
    }

    @Override
    public CatalogTableStatistics getPartitionStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) {
        return CatalogTableStatistics.UNKNOWN;
    }

    @Override
    public CatalogColumnStatistics getPartitionColumnStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec) {
        return CatalogColumnStatistics.UNKNOWN;
    }

    // ------ creating, altering and dropping are unsupported ------

    @Override
    public void createDatabase(String name, CatalogDatabase database, boolean ignoreIfExists) {
        // Each of these throws UnsupportedOperationException without a message, before looking at
        // the ignoreIfExists or ignoreIfNotExists flags, so those flags never turn a call into a
        // no-op.
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropDatabase(String name, boolean ignoreIfNotExists, boolean cascade) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterDatabase(String name, CatalogDatabase newDatabase, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropTable(ObjectPath tablePath, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renameTable(ObjectPath tablePath, String newTableName, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createTable(ObjectPath tablePath, CatalogBaseTable table, boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTable(ObjectPath tablePath, CatalogBaseTable newTable, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, CatalogPartition partition,
                                boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartition(ObjectPath tablePath, CatalogPartitionSpec partitionSpec, CatalogPartition newPartition,
                               boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void createFunction(ObjectPath functionPath, CatalogFunction function, boolean ignoreIfExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterFunction(ObjectPath functionPath, CatalogFunction newFunction, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void dropFunction(ObjectPath functionPath, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTableStatistics(ObjectPath tablePath, CatalogTableStatistics tableStatistics,
                                     boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterTableColumnStatistics(ObjectPath tablePath, CatalogColumnStatistics columnStatistics,
                                           boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartitionStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec,
                                         CatalogTableStatistics partitionStatistics, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void alterPartitionColumnStatistics(ObjectPath tablePath, CatalogPartitionSpec partitionSpec,
                                               CatalogColumnStatistics columnStatistics, boolean ignoreIfNotExists) {
        throw new UnsupportedOperationException();
    }
}
