/*
 * Stand-in for the WelraRio server, built on MariaDB. This is NOT the real server:
 * it relays the MySQL protocol to a MariaDB, fakes "SHOW ALTER TABLE COLUMN" from a
 * bookkeeping table, and serves a small HTTP stream load (see StubStreamLoad).
 * A VARCHAR longer than MariaDB's 16383 in CREATE TABLE or ALTER TABLE is stored as
 * MEDIUMTEXT, and information_schema.columns reads MEDIUMTEXT back as varchar(65533),
 * WelraRio's longest VARCHAR (its STRING).
 */
package com.welrario.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Stand-in for the WelraRio server (MySQL-protocol front + HTTP stream load) on top of MariaDB. */
public final class WelraRioServerStub implements AutoCloseable {

    private static final Pattern SHOW_ALTER =
            Pattern.compile("^\\s*SHOW\\s+ALTER\\s+TABLE\\s+COLUMN\\b(.*)$", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final String NAME = "(?:`(?:[^`]|``)+`|[^\\s.`;]+)";
    private static final Pattern ALTER = Pattern.compile(
            "^\\s*ALTER\\s+TABLE\\s+(?:IF\\s+EXISTS\\s+)?(?:" + NAME + "\\s*\\.\\s*)?(" + NAME + ")",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern CREATE_OR_ALTER =
            Pattern.compile("^\\s*(?:CREATE|ALTER)\\s+(?:\\w+\\s+)*?TABLE\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern VARCHAR = Pattern.compile("\\bVARCHAR\\s*\\(\\s*(\\d+)\\s*\\)", Pattern.CASE_INSENSITIVE);
    private static final int MARIADB_MAX_VARCHAR = 16383;
    private static final Pattern COLUMNS_TABLE =
            Pattern.compile("`?information_schema`?\\s*\\.\\s*`?columns\\b`?", Pattern.CASE_INSENSITIVE);
    private static final String JOB_COLUMNS = "JobId, TableName, CreateTime, FinishTime, IndexName, IndexId, "
            + "OriginIndexId, SchemaVersion, TransactionId, State, Msg, Progress, Timeout";
    private static final AtomicLong NEXT_INDEX_ID = new AtomicLong(System.currentTimeMillis() % 1000000000L * 10);

    final String mariadb;
    private final String user;
    private final String password;
    private final ServerSocket sqlSocket;
    private final HttpServer http;
    private final ExecutorService httpPool;
    private final Set<Socket> open = ConcurrentHashMap.newKeySet();
    private final Object jobLock = new Object();
    private volatile boolean closed;

    private WelraRioServerStub(int sqlPort, int httpPort, String mariadb, String user, String password)
            throws IOException, SQLException {
        this.mariadb = mariadb;
        this.user = user;
        this.password = password;
        try (Connection c = connect(user, password); Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE IF NOT EXISTS welrario_stub");
            st.execute("CREATE TABLE IF NOT EXISTS welrario_stub.alter_job ("
                    + "JobId BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY, TableName VARCHAR(256), "
                    + "CreateTime DATETIME(6), FinishTime DATETIME(6), IndexName VARCHAR(256), IndexId BIGINT, "
                    + "OriginIndexId BIGINT, SchemaVersion INT, TransactionId BIGINT, State VARCHAR(32), "
                    + "Msg VARCHAR(1024), Progress VARCHAR(64), Timeout INT)");
            String text = "DATA_TYPE = 'mediumtext'";
            st.execute("CREATE OR REPLACE SQL SECURITY INVOKER VIEW welrario_stub.columns AS SELECT TABLE_CATALOG, "
                    + "TABLE_SCHEMA, TABLE_NAME, COLUMN_NAME, ORDINAL_POSITION, COLUMN_DEFAULT, IS_NULLABLE, "
                    + "IF(" + text + ", 'varchar', DATA_TYPE) AS DATA_TYPE, "
                    + "IF(" + text + ", 65533, CHARACTER_MAXIMUM_LENGTH) AS CHARACTER_MAXIMUM_LENGTH, "
                    + "CHARACTER_OCTET_LENGTH, NUMERIC_PRECISION, NUMERIC_SCALE, DATETIME_PRECISION, "
                    + "CHARACTER_SET_NAME, COLLATION_NAME, IF(" + text + ", 'varchar(65533)', COLUMN_TYPE) AS COLUMN_TYPE, "
                    + "COLUMN_KEY, EXTRA, PRIVILEGES, COLUMN_COMMENT, IS_GENERATED, GENERATION_EXPRESSION "
                    + "FROM information_schema.columns");
        }
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        sqlSocket = new ServerSocket(sqlPort, 50, lo);
        http = HttpServer.create(new InetSocketAddress(lo, httpPort), 50);
        httpPool = Executors.newCachedThreadPool(r -> daemon(r, "welrario-stub-http"));
        http.setExecutor(httpPool);
        http.createContext("/api/", new StubStreamLoad(this));
        Thread starter = daemon(http::start, "welrario-stub-http-start"); // dispatcher inherits daemon status
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        daemon(this::acceptLoop, "welrario-stub-sql-accept").start();
    }

    /** Starts the stand-in with settings from system properties {@code welrario.stub.*}. */
    public static WelraRioServerStub start() {
        try {
            return new WelraRioServerStub(
                    Integer.getInteger("welrario.stub.sql-port", 19030),
                    Integer.getInteger("welrario.stub.http-port", 18030),
                    System.getProperty("welrario.stub.mariadb", "127.0.0.1:3306"),
                    System.getProperty("welrario.stub.user", "welrario"),
                    System.getProperty("welrario.stub.password", "welrario"));
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("WelraRio stand-in could not start: " + e.getMessage(), e);
        }
    }

    public int sqlPort() {
        return sqlSocket.getLocalPort();
    }

    public int httpPort() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        closed = true;
        closeQuietly(sqlSocket);
        http.stop(0);
        httpPool.shutdownNow();
        for (Socket s : open) {
            closeQuietly(s);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        WelraRioServerStub stub = start();
        System.out.println("WelraRio stand-in (MariaDB " + stub.mariadb + "): SQL on 127.0.0.1:" + stub.sqlPort()
                + ", HTTP on 127.0.0.1:" + stub.httpPort());
        Thread.currentThread().join();
    }

    Connection connect(String u, String p) throws SQLException {
        return DriverManager.getConnection(
                "jdbc:mysql://" + mariadb + "/?useSSL=false&allowPublicKeyRetrieval=true", u, p);
    }

    static String quote(String identifier) {
        return "`" + identifier.replace("`", "``") + "`";
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    private static void closeQuietly(AutoCloseable c) {
        try {
            c.close();
        } catch (Exception ignored) {
            // closing anyway
        }
    }

    // ---------------------------------------------------------------- SQL front

    private void acceptLoop() {
        while (!closed) {
            try {
                Socket client = sqlSocket.accept();
                int colon = mariadb.lastIndexOf(':');
                Socket server = new Socket(mariadb.substring(0, colon), Integer.parseInt(mariadb.substring(colon + 1)));
                client.setTcpNoDelay(true);
                server.setTcpNoDelay(true);
                open.add(client);
                open.add(server);
                Relay relay = new Relay(client, server);
                daemon(relay::clientToServer, "welrario-stub-c2s").start();
                daemon(relay::serverToClient, "welrario-stub-s2c").start();
            } catch (IOException e) {
                if (!closed) {
                    System.err.println("WelraRio stand-in: SQL accept failed: " + e);
                }
            }
        }
    }

    private static byte[] readPacket(InputStream in) throws IOException {
        byte[] packet = new byte[4];
        readFully(in, packet, 0, 4);
        int len = (packet[0] & 0xff) | (packet[1] & 0xff) << 8 | (packet[2] & 0xff) << 16;
        byte[] full = new byte[4 + len];
        System.arraycopy(packet, 0, full, 0, 4);
        readFully(in, full, 4, len);
        return full;
    }

    private static void readFully(InputStream in, byte[] b, int off, int len) throws IOException {
        while (len > 0) {
            int n = in.read(b, off, len);
            if (n < 0) {
                throw new EOFException();
            }
            off += n;
            len -= n;
        }
    }

    private static byte[] frame(int seq, byte[] payload) {
        byte[] p = new byte[4 + payload.length];
        p[0] = (byte) payload.length;
        p[1] = (byte) (payload.length >> 8);
        p[2] = (byte) (payload.length >> 16);
        p[3] = (byte) seq;
        System.arraycopy(payload, 0, p, 4, payload.length);
        return p;
    }

    private void recordAlterJob(String table) {
        long indexId = NEXT_INDEX_ID.incrementAndGet();
        synchronized (jobLock) { // serialised so that NOW(6) strictly increases between jobs
            try (Connection c = connect(user, password);
                    PreparedStatement ps = c.prepareStatement("INSERT INTO welrario_stub.alter_job (TableName, "
                            + "CreateTime, FinishTime, IndexName, IndexId, OriginIndexId, SchemaVersion, "
                            + "TransactionId, State, Msg, Progress, Timeout) "
                            + "VALUES (?, NOW(6), NOW(6), ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setString(1, table);
                ps.setString(2, table);
                ps.setLong(3, indexId);
                ps.setLong(4, indexId - 1);
                ps.setInt(5, 1);
                ps.setLong(6, indexId);
                ps.setString(7, "FINISHED");
                ps.setString(8, "");
                ps.setString(9, "N/A");
                ps.setInt(10, 86400);
                ps.executeUpdate();
            } catch (SQLException e) {
                System.err.println("WelraRio stand-in: could not record alter job for " + table + ": " + e);
            }
        }
    }

    /** One client connection relayed to MariaDB, one thread per direction. */
    private final class Relay {
        private final Socket client;
        private final Socket server;
        private volatile String pendingAlter;

        Relay(Socket client, Socket server) {
            this.client = client;
            this.server = server;
        }

        void clientToServer() {
            pump(client, server, packet -> packet[3] == 0 && packet.length > 4 && packet[4] == 0x03
                    ? onQuery(packet) : packet);
        }

        void serverToClient() {
            boolean[] first = {true};
            pump(server, client, packet -> {
                if (first[0]) {
                    patchGreeting(packet);
                    first[0] = false;
                }
                String table = pendingAlter;
                boolean progress = packet.length > 6 && packet[4] == (byte) 0xff && packet[5] == (byte) 0xff
                        && packet[6] == (byte) 0xff; // MariaDB progress report, not the final answer
                if (table != null && !progress) {
                    pendingAlter = null;
                    if (packet.length > 4 && packet[4] == 0x00) {
                        recordAlterJob(table);
                    }
                }
                return packet;
            });
        }

        /** Relays packets from one socket to the other, each passed through onPacket, until either ends. */
        private void pump(Socket from, Socket to, UnaryOperator<byte[]> onPacket) {
            try {
                InputStream in = new BufferedInputStream(from.getInputStream());
                OutputStream out = new BufferedOutputStream(to.getOutputStream());
                while (true) {
                    out.write(onPacket.apply(readPacket(in)));
                    if (in.available() == 0) {
                        out.flush();
                    }
                }
            } catch (IOException e) {
                // connection ended
            } finally {
                shutdown();
            }
        }

        private byte[] onQuery(byte[] packet) {
            String sql = new String(packet, 5, packet.length - 5, StandardCharsets.UTF_8);
            Matcher show = SHOW_ALTER.matcher(sql);
            if (show.matches()) {
                return query("SELECT * FROM (SELECT " + JOB_COLUMNS + " FROM welrario_stub.alter_job) AS jobs "
                        + show.group(1));
            }
            Matcher alter = ALTER.matcher(sql);
            if (alter.find()) {
                String t = alter.group(1);
                if (t.startsWith("`")) {
                    t = t.substring(1, t.length() - 1).replace("``", "`");
                }
                pendingAlter = t;
            }
            String rewritten = COLUMNS_TABLE.matcher(sql).replaceAll("welrario_stub.columns");
            if (CREATE_OR_ALTER.matcher(rewritten).find()) {
                Matcher varchar = VARCHAR.matcher(rewritten);
                StringBuffer text = new StringBuffer();
                while (varchar.find()) {
                    varchar.appendReplacement(text,
                            Long.parseLong(varchar.group(1)) > MARIADB_MAX_VARCHAR ? "MEDIUMTEXT" : "$0");
                }
                rewritten = varchar.appendTail(text).toString();
            }
            return rewritten.equals(sql) ? packet : query(rewritten);
        }

        /** A COM_QUERY packet of this SQL. */
        private byte[] query(String sql) {
            byte[] text = sql.getBytes(StandardCharsets.UTF_8);
            byte[] payload = new byte[1 + text.length];
            payload[0] = 0x03;
            System.arraycopy(text, 0, payload, 1, text.length);
            return frame(0, payload);
        }

        /** Clears CLIENT_SSL and CLIENT_COMPRESS in the server greeting so the stream stays readable. */
        private void patchGreeting(byte[] packet) {
            if (packet.length < 6 || packet[4] != 10) {
                return; // not a protocol-10 greeting (e.g. an error): leave it
            }
            int i = 5;
            while (i < packet.length && packet[i] != 0) {
                i++;
            }
            int caps = i + 1 + 4 + 8 + 1;
            if (caps < packet.length) {
                packet[caps] &= (byte) ~0x20; // CLIENT_COMPRESS 0x0020
                packet[caps + 1] &= (byte) ~0x08; // CLIENT_SSL 0x0800
            }
        }

        private void shutdown() {
            closeQuietly(client);
            closeQuietly(server);
            open.remove(client);
            open.remove(server);
        }
    }
}
