/*
 * Collects rows in memory through write and sends them as one HTTP request body, either with flush
 * as a single PUT to the table's _stream_load path, or with flushAndCommitTransaction as begin,
 * load and commit calls that share one label. Both flush methods turn the buffered rows into a
 * JSON array of objects keyed by columnNames and pass it to send, which fails with an IOException
 * unless the answer's Status is Success. write and both flushes take the same ReentrantLock that
 * getSchemaChangeLock hands out, so an outside holder of it blocks buffering and loading until it
 * unlocks.
 */
package com.welrario.data.load.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.JsonNode;
import org.apache.flink.shaded.jackson2.com.fasterxml.jackson.databind.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Buffers a table's rows and sends them to WelraRio's HTTP stream load, plainly or in a
 * transaction. Every buffer change and every load holds the schema-change lock, so a schema
 * change that holds it sees no rows in flight.
 */
public class StreamLoadManager {

    private static final Logger LOG = LoggerFactory.getLogger(StreamLoadManager.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final String loadUrl;
    private final String database;
    private final String table;
    private final String authorization;
    private final String[] columnNames;
    /**
     * Reentrant, so a thread already holding it for a schema change can still call write or a
     * flush without blocking itself.
     */
    private final ReentrantLock schemaChangeLock = new ReentrantLock();
    private List<Object[]> buffer = new ArrayList<>();

    /**
     * @param loadUrl     host:port of the HTTP stream load port
     * @param columnNames the name of each value of a buffered row, in order
     */
    public StreamLoadManager(String loadUrl, String database, String table, String username, String password,
                             String[] columnNames) {
        this.loadUrl = loadUrl;
        this.database = database;
        this.table = table;
        // Built once as 'Basic ' plus the Base64 of username:password in UTF-8, then sent
        // unchanged as the Authorization header of every request.
        this.authorization = "Basic " + Base64.getEncoder()
                .encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.columnNames = columnNames;
    }

    public Lock getSchemaChangeLock() {
        return schemaChangeLock;
    }

    public void write(Object[] row) {
        schemaChangeLock.lock();
        try {
            buffer.add(row);
        } finally {
            schemaChangeLock.unlock();
        }
    }

    /**
     * Sends the buffer as one stream load. The buffer is kept when the load fails.
     */
    public void flush() throws IOException {
        schemaChangeLock.lock();
        try {
            // An empty buffer sends nothing, so no label is made and no request goes out.
            if (buffer.isEmpty()) {
                return;
            }
            // A fresh label per attempt: a flush retried after a failure sends the same rows under
            // a new label.
            String label = newLabel();
            send("PUT", String.format("/api/%s/%s/_stream_load", database, table), label, toJson(buffer));
            // Logged before the reset so the count is the rows just loaded; if send throws,
            // neither this nor the reset runs.
            LOG.info("[StreamLoadManager] loaded {} rows into {}.{} with label {}", buffer.size(), database, table, label);
            buffer = new ArrayList<>();
        } finally {
            schemaChangeLock.unlock();
        }
    }

    /**
     * Sends the buffer in a transaction and commits it; a failed load or commit rolls it back.
     */
    public void flushAndCommitTransaction() throws IOException {
        schemaChangeLock.lock();
        try {
            if (buffer.isEmpty()) {
                return;
            }
            String label = newLabel();
            // begin sits outside the try, so a failed begin propagates without any rollback call.
            send("POST", "/api/transaction/begin", label, null);
            try {
                send("PUT", "/api/transaction/load", label, toJson(buffer));
                send("POST", "/api/transaction/commit", label, null);
            } catch (IOException e) {
                try {
                    send("POST", "/api/transaction/rollback", label, null);
                } catch (IOException rollbackError) {
                    // A failed rollback is attached to the load or commit error rather than
                    // replacing it, so the first failure is the one thrown.
                    e.addSuppressed(rollbackError);
                }
                throw e;
            }
            LOG.info("[StreamLoadManager] committed {} rows into {}.{} with label {}", buffer.size(), database, table, label);
            buffer = new ArrayList<>();
        } finally {
            schemaChangeLock.unlock();
        }
    }

    private String newLabel() {
        return String.format("%s_%s_%s", database, table, UUID.randomUUID());
    }

    private byte[] toJson(List<Object[]> rows) throws IOException {
        List<Map<String, Object>> objects = new ArrayList<>();
        for (Object[] row : rows) {
            Map<String, Object> object = new LinkedHashMap<>();
            // Values pair with columnNames by position; a row longer than columnNames throws
            // ArrayIndexOutOfBoundsException, and a shorter one leaves the remaining columns out
            // of its object.
            for (int i = 0; i < row.length; i++) {
                object.put(columnNames[i], row[i]);
            }
            objects.add(object);
        }
        return MAPPER.writeValueAsBytes(objects);
    }

    private void send(String method, String path, String label, byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + loadUrl + path).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setRequestProperty("Authorization", authorization);
            connection.setRequestProperty("label", label);
            connection.setRequestProperty("db", database);
            connection.setRequestProperty("table", table);
            connection.setRequestProperty("Content-Type", "application/json");
            if (body != null) {
                // Output is enabled only when there is a body, so begin, commit and rollback go
                // out without one.
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int code = connection.getResponseCode();
            JsonNode answer;
            // HttpURLConnection throws from getInputStream on codes of 400 and up, so those
            // answers are read from the error stream instead.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                answer = MAPPER.readTree(in);
            }
            // A 2xx answer can still fail: only a Status of exactly Success passes, and a missing
            // Status reads as empty text.
            if (!"Success".equals(answer.path("Status").asText())) {
                // Message is used when present; otherwise the whole answer JSON goes into the
                // exception text.
                throw new IOException(String.format("Stream load %s of label %s into %s.%s failed: %s",
                        path, label, database, table, answer.path("Message").asText(answer.toString())));
            }
        } finally {
            // Runs even when the Status check throws, so the connection is released on every path.
            connection.disconnect();
        }
    }
}
