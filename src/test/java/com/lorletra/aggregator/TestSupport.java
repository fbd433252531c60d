package com.lorletra.aggregator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

/**
 * Shared by the test classes: a JDK HTTP server on 127.0.0.1.
 */
public final class TestSupport {

    private TestSupport() {
    }

    public static HttpServer serve(HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    public static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Sends code, the Content-Type, the other headers as name/value pairs, then the body. */
    public static void respond(HttpExchange exchange, int code, String contentType, byte[] body, String... headers) throws IOException {
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        for (int i = 0; i < headers.length; i += 2) {
            exchange.getResponseHeaders().set(headers[i], headers[i + 1]);
        }
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) {
                output.write(body);
            }
        }
    }

}
