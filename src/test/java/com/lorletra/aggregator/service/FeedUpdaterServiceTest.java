/*
 * Runs FeedUpdaterService against a local HTTP server and checks what it writes through the
 * content resolver: entries, feed columns and the newest per-feed update record. The server
 * answers /error with 500, answers any other request carrying If-None-Match "v1" with 304, and
 * otherwise sends the RSS 2.0, RDF, Atom or malformed document for the path together with ETag
 * "v1". Because of that, a feed updated a second time only gets its body again once its stored
 * etag is cleared. The tests cover parsing across the three formats, relative links, conditional
 * requests, retry counting, the hand-off to Scheduler when nothing is due, and partial storage
 * when parsing fails.
 */
package com.lorletra.aggregator.service;

import static com.lorletra.aggregator.TestSupport.column;
import static com.lorletra.aggregator.TestSupport.insertFeed;
import static com.lorletra.aggregator.TestSupport.resolver;
import static com.lorletra.aggregator.TestSupport.respond;
import static com.lorletra.aggregator.TestSupport.runService;
import static com.lorletra.aggregator.TestSupport.serve;
import static com.lorletra.aggregator.TestSupport.url;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lorletra.aggregator.content.Uris;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedUpdaterServiceTest {

    /**
     * Relative links /site and /first are expected to come back resolved against the server; the
     * escaped content:encoded becomes the entry content; the pubDate, 2003-06-10 04:00 UTC, is
     * 1055217600000 ms.
     */
    private static final String RSS = "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\"><channel>"
            + "<title>RSS Two</title><link>/site</link><language>en</language><item><title>First</title><link>/first</link>"
            + "<guid>g1</guid><description>short</description><content:encoded>&lt;p&gt;full&lt;/p&gt;</content:encoded>"
            + "<pubDate>Tue, 10 Jun 2003 04:00:00 GMT</pubDate></item><item><title>Untagged</title><description>no guid, no link</description></item>"
            + "<item><title>Guid</title><guid>http://guid.example/1</guid></item><item><title>Opaque</title><guid isPermaLink=\"false\">o1</guid></item>"
            + "</channel></rss>";
    private static final String RDF = "<rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\" xmlns=\"http://purl.org/rss/1.0/\""
            + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><channel><title>RDF One</title><link>http://rdf.example/</link></channel>"
            + "<item><title>Second</title><link>http://rdf.example/a</link><dc:date>2003-06-11T04:00:00Z</dc:date></item></rdf:RDF>";
    /**
     * Third's updated time, 04:00 at +02:00 on 2003-06-12, is 02:00 UTC, i.e. 1055383200000 ms;
     * its html-typed title "&amp;amp;" is unescaped once as XML and once as HTML to "&".
     */
    private static final String ATOM = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xml:lang=\"de\"><title>Atom Feed</title>"
            + "<link href=\"http://atom.example/\"/><link rel=\"self\" href=\"/atom\"/><entry><id>urn:1</id>"
            + "<title type=\"html\">Third &amp;amp; more</title><link href=\"third\"/><content type=\"html\">&lt;b&gt;bold&lt;/b&gt;</content>"
            + "<updated>2003-06-12T04:00:00+02:00</updated></entry><entry><id>urn:2</id><title>Xhtml</title><content type=\"xhtml\">"
            + "<div xmlns=\"http://www.w3.org/1999/xhtml\"><p>Para &amp; <a href=\"http://x.example/\">link</a><br/></p></div></content>"
            + "<updated>2003-06-11T06:00:00Z</updated></entry></feed>";
    /**
     * The closing tag </broken> does not match <item>, so parsing fails after Kept is read and
     * before Lost is complete.
     */
    private static final String BROKEN = "<rss><channel><title>Broken</title><item><guid>b1</guid><title>Kept</title></item>"
            + "<item><title>Lost</title></broken></channel></rss>";

    private HttpServer server;

    @Before
    public void start() throws Exception {
        server = serve(exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/error")) {
                respond(exchange, 500, "text/plain", "down".getBytes(UTF_8));
            } else if ("\"v1\"".equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                respond(exchange, 304, null, null);
            } else {
                // Any path that is not /rss, /rdf or /atom gets the malformed document.
                String body = path.equals("/rss") ? RSS : path.equals("/rdf") ? RDF : path.equals("/atom") ? ATOM : BROKEN;
                respond(exchange, 200, "application/xml", body.getBytes(UTF_8), "ETag", "\"v1\"");
            }
        });
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private void update(Uri uri) throws InterruptedException {
        runService(FeedUpdaterService.class, new Intent().setData(uri));
    }

    /**
     * Orders by published_ts and then id; SQLite sorts NULL first in ascending order, so undated
     * entries lead in id order.
     */
    private static String titles(Uri uri) {
        return column(resolver().query(uri, new String[]{"title"}, null, null, "published_ts, entry._id"));
    }

    private static String entryColumn(String title, String column) {
        return column(resolver().query(Uris.ENTRIES_URI, new String[]{column}, "title = ?", new String[]{title}, null));
    }

    /**
     * Joins the requested columns of one feed row with "|"; a NULL column shows up as the text
     * "null".
     */
    private static String feedColumns(long feedId, String... columns) {
        Cursor cursor = resolver().query(Uris.createFeedUri(feedId), columns, null, null, null);
        cursor.moveToFirst();
        StringBuilder values = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            values.append(i > 0 ? "|" : "").append(cursor.getString(i));
        }
        cursor.close();
        return values.toString();
    }

    /**
     * "_id DESC LIMIT 1" rides in the sort-order argument to select only the newest update record
     * of the feed.
     */
    private static String lastUpdate(long feedId, String column) {
        return column(resolver().query(Uris.createFeedUpdatesUri(Uris.createFeedUri(feedId)), new String[]{column}, null, null, "_id DESC LIMIT 1"));
    }

    @Test
    public void storesTheEntriesOfRssRdfAndAtomFeeds() throws Exception {
        long rss = insertFeed(url(server, "/rss"), null, null);
        insertFeed(url(server, "/rdf"), null, null);
        long atom = insertFeed(url(server, "/atom"), null, null);
        update(Uris.FEEDS_CONTENT_URI);

        // Untagged, Guid and Opaque have no date and come first; then First (Jun 10), Second (Jun
        // 11 04:00), Xhtml (Jun 11 06:00) and Third (Jun 12 02:00 UTC).
        assertEquals("Untagged,Guid,Opaque,First,Second,Xhtml,Third & more", titles(Uris.ENTRIES_URI));
        // Only dated entries, oldest first, so the first row is the RSS item First and the last is
        // the Atom entry Third.
        Cursor entry = resolver().query(Uris.ENTRIES_URI, new String[]{"link", "content", "published_ts"}, "entry.published_ts IS NOT NULL", null, "published_ts");
        assertTrue(entry.moveToFirst());
        assertEquals(url(server, "/first"), entry.getString(0));
        assertEquals("<p>full</p>", entry.getString(1));
        assertEquals(1055217600000L, entry.getLong(2));
        entry.moveToLast();
        assertEquals(url(server, "/atom/third"), entry.getString(0));
        assertEquals(1055383200000L, entry.getLong(2));
        entry.close();

        // A successful update stores the channel title, the resolved site link and the language,
        // and leaves update_retry at 0.
        assertEquals("RSS Two|" + url(server, "/site") + "|en|0", feedColumns(rss, "title", "link", "language", "update_retry"));
        // The link without rel gives the site link, and xml:lang gives the language.
        assertEquals("Atom Feed|http://atom.example/|de", feedColumns(atom, "title", "link", "language"));
        assertEquals("2", lastUpdate(atom, "new_entries"));

        // a guid is the link of an item with none, unless it is no permalink; xhtml keeps its markup
        assertEquals("http://guid.example/1|null", entryColumn("Guid", "link") + "|" + entryColumn("Opaque", "link"));
        assertEquals("<p>Para &amp; <a href=\"http://x.example/\">link</a><br /></p>", entryColumn("Xhtml", "content"));

        // an item with neither guid nor link keeps its uid: a new fetch updates it, no duplicate
        ContentValues values = new ContentValues();
        // Without a stored etag the request sends no matching If-None-Match, so the server returns
        // the full document instead of 304.
        values.putNull("http_etag");
        resolver().update(Uris.createFeedUri(rss), values, null, null);
        update(Uris.createFeedUri(rss));
        // All four RSS items are seen again, and none of them counts as new.
        assertEquals("4|0", lastUpdate(rss, "total_entries") + "|" + lastUpdate(rss, "new_entries"));
        assertEquals("Untagged,Guid,Opaque,First,Second,Xhtml,Third & more", titles(Uris.ENTRIES_URI));
    }

    @Test
    public void notModifiedKeepsTheEntriesAndResetsTheRetries() throws Exception {
        long feed = insertFeed(url(server, "/rss"), null, null);
        update(Uris.createFeedUri(feed));
        ContentValues values = new ContentValues();
        // Pretends three earlier failures so the test can see the 304 reset the count.
        values.put("update_retry", 3);
        resolver().update(Uris.createFeedUri(feed), values, null, null);

        update(Uris.createFeedUri(feed));
        // The etag from the first fetch is kept and the retry count goes back to 0.
        assertEquals("\"v1\"|0", feedColumns(feed, "http_etag", "update_retry"));
        assertEquals("304", lastUpdate(feed, "http_response_code"));
        // The 304 adds and drops nothing: the four RSS entries are still there.
        assertEquals("Untagged,Guid,Opaque,First", titles(Uris.ENTRIES_URI));
    }

    @Test
    public void aServerErrorCountsARetryAndIsRecorded() throws Exception {
        // The feed gets the title "error" so it is a complete row before its first update.
        long feed = insertFeed(url(server, "/error"), "error", null);
        update(Uris.createFeedUri(feed));

        assertEquals("1", feedColumns(feed, "update_retry"));
        assertEquals("1", lastUpdate(feed, "failed"));
        assertEquals("500", lastUpdate(feed, "http_response_code"));
    }

    @Test
    public void withNothingDueTheServiceStopsAndPlansTheNextRun() throws Exception {
        // No feeds exist, so nothing is due; the service is expected to start Scheduler to plan
        // the next run.
        FeedUpdaterService service = runService(FeedUpdaterService.class, new Intent().setData(Uris.SCHEDULED_FEEDS_URI));
        assertEquals(Scheduler.class.getName(), shadowOf(service).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void aMalformedDocumentKeepsTheEntriesReadBeforeTheError() throws Exception {
        long feed = insertFeed(url(server, "/broken"), null, null);
        update(Uris.createFeedUri(feed));

        assertEquals("Kept", titles(Uris.ENTRIES_URI));
        // The channel title read before the error is stored, and the failure counts one retry.
        assertEquals("Broken|1", feedColumns(feed, "title", "update_retry"));
        assertTrue(lastUpdate(feed, "fail_message").startsWith("Parser error"));
    }

}
