package com.apptimize;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's event upload server, on 127.0.0.1 with an ephemeral port: POST /events takes a JSON
 * array of events, keeps them in {@link #received} and answers 200 with {"received": count}; while
 * {@link #failing} is set it answers 500 and keeps nothing. The SDK reaches it through the "serverUrl" property.
 */
class EventServer implements AutoCloseable {
    final List<JSONObject> received = new CopyOnWriteArrayList<JSONObject>();
    volatile boolean failing;
    private final HttpServer server;

    EventServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 500;
        String reply = "{}";
        try (InputStream in = exchange.getRequestBody()) {
            if (!failing && "POST".equals(exchange.getRequestMethod())) {
                JSONArray events = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                for (int i = 0; i < events.length(); i++) {
                    received.add(events.getJSONObject(i));
                }
                status = 200;
                reply = new JSONObject().put("received", events.length()).toString();
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
