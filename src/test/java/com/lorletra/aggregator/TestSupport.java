package com.lorletra.aggregator;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;

import com.lorletra.aggregator.content.Uris;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/**
 * Shared by the test classes: rows for the store, and a JDK HTTP server on 127.0.0.1.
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

    public static ContentResolver resolver() {
        return org.robolectric.RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Inserts a feed with its URL, its own title and a category id (or null); returns its id. */
    public static long insertFeed(String url, String title, Long categoryId) {
        ContentValues values = new ContentValues();
        values.put("url", url);
        values.put("xml_title", title);
        values.put("category_id", categoryId);
        return ContentUris.parseId(resolver().insert(Uris.FEEDS_CONTENT_URI, values));
    }

    public static long insertCategory(String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        return ContentUris.parseId(resolver().insert(Uris.CATEGORIES_URI, values));
    }

    /** Inserts an entry of a feed, published at the given time; returns its id. */
    public static long insertEntry(long feedId, String uid, String title, long publishedTs) {
        ContentValues values = new ContentValues();
        values.put("feed_id", feedId);
        values.put("uid", uid);
        values.put("title", title);
        values.put("link", "http://example.com/" + uid);
        values.put("published_ts", publishedTs);
        return ContentUris.parseId(resolver().insert(Uris.ENTRIES_URI, values));
    }

    /** The first column of every row, as text, and closes the cursor. */
    public static String column(Cursor cursor) {
        StringBuilder values = new StringBuilder();
        while (cursor.moveToNext()) {
            values.append(values.length() > 0 ? "," : "").append(cursor.getString(0));
        }
        cursor.close();
        return values.toString();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            org.junit.Assert.assertTrue("condition not met in time", i < 500);
            Thread.sleep(20);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
    }

    /** Starts a service with the intent and waits until it stops itself; returns it. */
    public static <T extends android.app.Service> T runService(Class<T> type, android.content.Intent intent) throws InterruptedException {
        T service = org.robolectric.Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        waitFor(() -> org.robolectric.Shadows.shadowOf(service).isStoppedBySelf());
        return service;
    }

}
