/*
 * Stand-in for the WelraRio server, built on MariaDB. This is NOT the real server:
 * a small HTTP stream load (plain and transactional) that writes the rows into MariaDB.
 */
package com.welrario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.core.type.TypeReference;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.DeserializationFeature;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.JsonNode;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in stream load for the WelraRio server stand-in; every answer is HTTP 200 with a JSON status. */
final class StubStreamLoad implements HttpHandler {

    private static final ObjectMapper JSON =
            new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS);
    private static final TypeReference<List<Map<String, Object>>> ROWS =
            new TypeReference<List<Map<String, Object>>>() {};

    /** An open transaction: target table and its buffered rows. */
    private static final class Txn {
        final String db;
        final String table;
        final List<Map<String, Object>> rows = new ArrayList<>();

        Txn(String db, String table) {
            this.db = db;
            this.table = table;
        }
    }

    private final WelraRioServerStub stub;
    private final Map<String, Txn> txns = new ConcurrentHashMap<>();

    StubStreamLoad(WelraRioServerStub stub) {
        this.stub = stub;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, Object> answer;
        try {
            answer = serve(ex);
        } catch (SQLException e) {
            answer = fail(e.getMessage());
        } catch (Exception e) {
            answer = fail(e.toString());
        }
        byte[] body = JSON.writeValueAsBytes(answer);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private Map<String, Object> serve(HttpExchange ex) throws Exception {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return fail("missing Basic authorization");
        }
        String pair = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String user = colon < 0 ? pair : pair.substring(0, colon);
        String password = colon < 0 ? "" : pair.substring(colon + 1);
        String label = ex.getRequestHeaders().getFirst("label");
        String path = ex.getRequestURI().getPath();
        String[] parts = path.split("/");
        // parts: "", "api", ...
        try (Connection c = stub.connect(user, password)) {
            if (parts.length == 4 && "transaction".equals(parts[2])) {
                return transaction(ex, parts[3], label, c);
            }
            if (parts.length == 5 && "_stream_load".equals(parts[4])) {
                List<Map<String, Object>> rows = readRows(ex);
                apply(c, parts[2], parts[3], rows);
                return success(label, rows.size());
            }
            return fail("unknown path " + path);
        }
    }

    private Map<String, Object> transaction(HttpExchange ex, String op, String label, Connection c)
            throws Exception {
        if (label == null) {
            return fail("missing label header");
        }
        if ("begin".equals(op)) {
            String db = ex.getRequestHeaders().getFirst("db");
            String table = ex.getRequestHeaders().getFirst("table");
            if (db == null || table == null) {
                return fail("missing db or table header");
            }
            if (txns.putIfAbsent(label, new Txn(db, table)) != null) {
                return fail("label " + label + " already has an open transaction");
            }
            return success(label, 0);
        }
        Txn txn = txns.get(label);
        if (txn == null) {
            return fail("no open transaction with label " + label);
        }
        switch (op) {
            case "load":
                List<Map<String, Object>> rows = readRows(ex);
                synchronized (txn) {
                    txn.rows.addAll(rows);
                }
                return success(label, rows.size());
            case "commit":
                if (txns.remove(label) != txn) {
                    return fail("no open transaction with label " + label);
                }
                synchronized (txn) {
                    apply(c, txn.db, txn.table, txn.rows);
                    return success(label, txn.rows.size());
                }
            case "rollback":
                txns.remove(label);
                return success(label, 0);
            default:
                return fail("unknown transaction operation " + op);
        }
    }

    private static List<Map<String, Object>> readRows(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) {
                buf.write(b, 0, n);
            }
        }
        JsonNode node = JSON.readTree(buf.toByteArray());
        if (node == null || node.isMissingNode() || node.isNull()) {
            return Collections.emptyList();
        }
        if (node.isObject()) {
            return Collections.singletonList(JSON.convertValue(node, new TypeReference<Map<String, Object>>() {}));
        }
        return JSON.convertValue(node, ROWS);
    }

    /** Applies the rows in order in one MariaDB transaction: __op 1 deletes by primary key, else REPLACE. */
    private static void apply(Connection c, String db, String table, List<Map<String, Object>> rows)
            throws Exception {
        String target = WelraRioServerStub.quote(db) + "." + WelraRioServerStub.quote(table);
        List<String> keys = null;
        c.setAutoCommit(false);
        try {
            for (Map<String, Object> row : rows) {
                Map<String, Object> values = new LinkedHashMap<>(row);
                Object op = values.remove("__op");
                boolean delete = op != null && "1".equals(String.valueOf(op).trim());
                List<String> cols = new ArrayList<>();
                StringBuilder sql = new StringBuilder();
                if (delete) {
                    if (keys == null) {
                        keys = primaryKey(c, db, table);
                    }
                    sql.append("DELETE FROM ").append(target).append(" WHERE ");
                    for (String k : keys) {
                        sql.append(cols.isEmpty() ? "" : " AND ").append(WelraRioServerStub.quote(k)).append(" = ?");
                        cols.add(k);
                    }
                } else {
                    StringBuilder marks = new StringBuilder();
                    sql.append("REPLACE INTO ").append(target).append(" (");
                    for (String k : values.keySet()) {
                        sql.append(cols.isEmpty() ? "" : ", ").append(WelraRioServerStub.quote(k));
                        marks.append(cols.isEmpty() ? "?" : ", ?");
                        cols.add(k);
                    }
                    sql.append(") VALUES (").append(marks).append(')');
                }
                try (PreparedStatement ps = c.prepareStatement(sql.toString())) {
                    for (int i = 0; i < cols.size(); i++) {
                        Object v = values.get(cols.get(i));
                        ps.setObject(i + 1, v instanceof Map || v instanceof List ? JSON.writeValueAsString(v) : v);
                    }
                    ps.executeUpdate();
                }
            }
            c.commit();
        } catch (Exception e) {
            c.rollback();
            throw e;
        }
    }

    private static List<String> primaryKey(Connection c, String db, String table) throws SQLException {
        List<String> keys = new ArrayList<>();
        try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME FROM information_schema.COLUMNS "
                + "WHERE TABLE_SCHEMA = ? AND TABLE_NAME = ? AND COLUMN_KEY = 'PRI' ORDER BY ORDINAL_POSITION")) {
            ps.setString(1, db);
            ps.setString(2, table);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    keys.add(rs.getString(1));
                }
            }
        }
        if (keys.isEmpty()) {
            throw new SQLException("table " + db + "." + table + " has no primary key, cannot delete");
        }
        return keys;
    }

    private static Map<String, Object> success(String label, int rows) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Status", "Success");
        m.put("NumberLoadedRows", rows);
        m.put("Label", label == null ? "" : label);
        m.put("Message", "OK");
        return m;
    }

    private static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Status", "Fail");
        m.put("Message", message == null ? "unknown error" : message);
        return m;
    }
}
