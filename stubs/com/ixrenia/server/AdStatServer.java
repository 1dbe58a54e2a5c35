// Stand-in for the app's ad stats server (its own backend, not reachable here): takes
// POST …/submitAdStatRecord form bodies on 127.0.0.1, decodes and keeps each record, answers 200,
// and prints each as it arrives: `stats <eventType> {key=value, ...}`.
package com.ixrenia.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class AdStatServer {
    private final HttpServer server;
    private final List<Map<String, String>> records = new CopyOnWriteArrayList<>();

    private AdStatServer(HttpServer server) {
        this.server = server;
        server.createContext("/", this::handle);
    }

    /** Starts a server on 127.0.0.1 on a free port. */
    public static AdStatServer start() throws IOException {
        AdStatServer adStatServer = new AdStatServer(
                HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0));
        adStatServer.server.start();
        return adStatServer;
    }

    /** The base URL the reporter appends "submitAdStatRecord" to. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/reader/";
    }

    /** Every record received, oldest first, each as its decoded form fields. */
    public List<Map<String, String>> getRecords() {
        return Collections.unmodifiableList(records);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        if (!exchange.getRequestURI().getPath().endsWith("/submitAdStatRecord")) {
            status = 404;
        } else if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
        } else {
            Map<String, String> record = decodeForm(readBody(exchange.getRequestBody()));
            records.add(record);
            System.out.println("stats " + record.get("eventType") + " " + record);
            status = 200;
        }
        exchange.sendResponseHeaders(status, -1);
        exchange.close();
    }

    private static String readBody(InputStream in) throws IOException {
        try (InputStream body = in) {
            return new String(body.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** "a=1&b=x+y" becomes {a=1, b=x y}, in the order sent. */
    private static Map<String, String> decodeForm(String body) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return fields;
    }
}
