/*
 * Checks that a cached link handler turns fetched bytes into text the way the server meant them,
 * follows a permanent redirect and reports where it landed, and turns a missing page or an endless
 * redirect into an UnexpectedResponseCodeException carrying the status code. Before each test a
 * local HTTP server is started whose handler picks a fixed response by request path, and it is
 * stopped after the test. Each test fetches through TextHandler, which returns the decoded text
 * unchanged and records the URL reported to onUrlChanged.
 */
package com.lorletra.aggregator.http;

import static com.lorletra.aggregator.TestSupport.respond;
import static com.lorletra.aggregator.TestSupport.serve;
import static com.lorletra.aggregator.TestSupport.url;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinkHandlerTest {

    private HttpServer server;
    /**
     * Counts requests to /loop; JUnit builds a new test instance per test method, so the count
     * starts at zero in every test.
     */
    private int loops;

    @Before
    public void start() throws Exception {
        server = serve(exchange -> {
            // The é is one byte in ISO-8859-1 but two in UTF-8, so decoding with the wrong charset
            // would yield a different string than the one asserted.
            String body = "<a>\u00e9</a>";
            switch (exchange.getRequestURI().getPath()) {
                case "/header":
                    respond(exchange, 200, "text/xml; charset=ISO-8859-1", body.getBytes(ISO_8859_1));
                    break;
                case "/declaration":
                    // The header names no charset here, so only the XML declaration can tell the
                    // handler the bytes are ISO-8859-1.
                    respond(exchange, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + body).getBytes(ISO_8859_1));
                    break;
                case "/meta":
                    // text/html without a charset leaves the meta tag as the only hint.
                    respond(exchange, 200, "text/html", ("<html><head><meta charset=\"ISO-8859-1\"></head>" + body).getBytes(ISO_8859_1));
                    break;
                case "/gzip":
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (GZIPOutputStream gzip = new GZIPOutputStream(bytes)) {
                        gzip.write(body.getBytes(UTF_8));
                    }
                    // The body is gzip-compressed UTF-8, so the handler has to decompress it
                    // before decoding.
                    respond(exchange, 200, "text/xml; charset=utf-8", bytes.toByteArray(), "Content-Encoding", "gzip");
                    break;
                case "/moved":
                    // A 301 with no body whose Location points at /header, so a followed redirect
                    // ends in the ISO-8859-1 case.
                    respond(exchange, 301, null, null, "Location", url(server, "/header"));
                    break;
                case "/loop":
                    // to itself; a client that never gives up gets a 404 after 100 hops
                    if (++loops <= 100) {
                        respond(exchange, 302, null, null, "Location", url(server, "/loop"));
                        break;
                    }
                // /loop reaches this branch once loops passes 100, so the 101st request to it gets
                // a 404.
                default:
                    respond(exchange, 404, "text/plain", "missing".getBytes(UTF_8));
            }
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Minimal handler that hands back the content as it was decoded and keeps the last URL passed
     * to onUrlChanged, so tests can check the redirect target.
     */
    private static class TextHandler extends CachedLinkHandler<String> {
        String changedUrl;

        TextHandler(String link) throws LinkHandlerException {
            super(link);
        }

        @Override
        protected void prepareRequest(URLConnection request) {
            // let LinkHandler see the 301 itself
            ((HttpURLConnection) request).setInstanceFollowRedirects(false);
        }

        @Override
        protected void onUrlChanged(String url) {
            changedUrl = url;
        }

        @Override
        protected String processContent(String content) {
            return content;
        }
    }

    /**
     * Builds a handler for a path on the local server and runs it with the Robolectric application
     * as context.
     */
    private String fetch(String path) throws LinkHandlerException {
        return new TextHandler(url(server, path)).process(RuntimeEnvironment.getApplication());
    }

    @Test
    public void decodesWithTheHeaderThenTheXmlDeclarationThenTheMetaCharset() throws Exception {
        assertEquals("<a>\u00e9</a>", fetch("/header"));
        // The declaration stays in the returned text: the handler decodes the whole document and
        // removes nothing.
        assertEquals("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9</a>", fetch("/declaration"));
        assertEquals("<html><head><meta charset=\"ISO-8859-1\"></head><a>\u00e9</a>", fetch("/meta"));
        assertEquals("<a>\u00e9</a>", fetch("/gzip"));
    }

    @Test
    public void followsAPermanentMoveAndReportsTheNewUrl() throws Exception {
        TextHandler handler = new TextHandler(url(server, "/moved"));
        assertEquals("<a>\u00e9</a>", handler.process(RuntimeEnvironment.getApplication()));
        // After the 301 the handler reports the Location URL, /header on the same server.
        assertEquals(url(server, "/header"), handler.changedUrl);
    }

    @Test
    public void notFoundAndEndlessRedirectsEndInTheResponseCode() throws Exception {
        try {
            fetch("/nothing");
            fail();
        } catch (UnexpectedResponseCodeException exception) {
            assertEquals(404, exception.getResponseCode());
        }
        try {
            fetch("/loop");
            fail();
        } catch (UnexpectedResponseCodeException exception) {
            // Expecting 302 rather than 404 only holds if the handler stops following the
            // redirects within the first 100 requests.
            assertEquals(302, exception.getResponseCode());
        }
    }

}
