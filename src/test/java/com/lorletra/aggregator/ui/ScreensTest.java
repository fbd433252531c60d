/*
 * Exercises the subscribe, reader, feed-preferences, entry-rule and settings screens under
 * Robolectric, seeding rows through TestSupport and reading results back through the content
 * resolver. Each test starts its activity through start, which runs the full activity setup, then
 * types, clicks or picks files. Because loaders and writes finish asynchronously, each test waits
 * with waitFor before asserting. The subscribe test runs its own local HTTP server and stops it at
 * the end; the unknown-host test relies on the reserved .invalid domain never resolving. The proxy
 * test checks that setting three preferences changes the process-wide ProxySelector.
 */
package com.lorletra.aggregator.ui;

import static com.lorletra.aggregator.TestSupport.column;
import static com.lorletra.aggregator.TestSupport.insertEntry;
import static com.lorletra.aggregator.TestSupport.insertFeed;
import static com.lorletra.aggregator.TestSupport.resolver;
import static com.lorletra.aggregator.TestSupport.respond;
import static com.lorletra.aggregator.TestSupport.serve;
import static com.lorletra.aggregator.TestSupport.url;
import static com.lorletra.aggregator.TestSupport.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Opml;
import com.lorletra.aggregator.content.Uris;
import com.lorletra.aggregator.service.FeedUpdaterService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Only entries that no rule hides, ordered by title and then id, so two entries with the same
     * title keep a stable order.
     */
    private static String visibleTitles() {
        return column(resolver().query(Uris.ENTRIES_VISIBLE_URI, new String[]{"title"}, null, null, "title, entry._id"));
    }

    // Subscribe

    private static SubscribeActivity search(String url) {
        SubscribeActivity activity = start(SubscribeActivity.class, new Intent());
        ((EditText) activity.findViewById(R.id.url)).setText(url);
        activity.findViewById(R.id.search).performClick();
        return activity;
    }

    @Test
    public void subscribeListsTheFeedsOfAPageOrADocumentAndSubscribesToOne() throws Exception {
        // /page is HTML with two alternate feed links and unclosed tags; every other path gets a
        // one-item RSS document, although it is also labelled text/html.
        HttpServer server = serve(exchange -> respond(exchange, 200, "text/html", (exchange.getRequestURI().getPath().equals("/page")
                ? "<html><head><link rel=\"alternate\" type=\"application/rss+xml\" title=\"Old\" href=\"/old.xml\">"
                + "<link rel=\"alternate\" type=\"application/atom+xml\" title=\"New\" href=\"/new.xml\"></head><body><p>x<br></body></html>"
                : "<rss><channel><title>Itself</title><item><title>i</title></item></channel></rss>").getBytes(UTF_8)));
        // Subscribing to /old.xml first is what makes the first search result show as already
        // subscribed.
        insertFeed(url(server, "/old.xml"), "Old", null);

        SubscribeActivity activity = search(url(server, "/page"));
        ListView list = (ListView) activity.findViewById(R.id.list);
        waitFor(() -> list.getCount() == 2);
        View old = list.getAdapter().getView(0, null, list);
        assertEquals("Old|" + url(server, "/old.xml") + "|Subscribed", text(old, R.id.name) + "|" + text(old, R.id.url) + "|" + text(old, R.id.subscribed));
        assertEquals("Tap to subscribe", text(list.getAdapter().getView(1, null, list), R.id.subscribed));

        // Taps the second result, New, with no view, which is enough to trigger the item click
        // handling.
        list.performItemClick(null, 1, 1);
        waitFor(() -> text(list.getAdapter().getView(1, null, list), R.id.subscribed).equals("Subscribed"));
        String id = column(resolver().query(Uris.FEEDS_CONTENT_URI, new String[]{"_id"}, "url = ? AND xml_title = 'New'", new String[]{url(server, "/new.xml")}, null));
        Intent update = new Intent(activity, FeedUpdaterService.class).setData(Uri.withAppendedPath(Uris.FEEDS_CONTENT_URI, id));
        // filterEquals compares action, data, type, component and categories, so this finds the
        // update request for exactly the new feed.
        assertTrue(shadowOf(activity.getApplication()).getAllStartedServices().stream().anyMatch(update::filterEquals));

        SubscribeActivity rss = search(url(server, "/feed"));
        ListView rssList = (ListView) rss.findViewById(R.id.list);
        // A URL that serves a feed document yields one result named by its channel title.
        waitFor(() -> rssList.getCount() == 1);
        assertEquals("Itself", text(rssList.getAdapter().getView(0, null, rssList), R.id.name));
        server.stop(0);
    }

    @Test
    public void subscribeShowsTheErrorOfAnUnknownHost() throws Exception {
        SubscribeActivity activity = search("http://nothing.invalid/");
        waitFor(() -> activity.findViewById(R.id.error).getVisibility() == View.VISIBLE);
        assertEquals("Unknown host", text(activity.findViewById(android.R.id.content), R.id.error));
    }

    // Reader

    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        return null;
    }

    private static String readTs(long id) {
        return column(resolver().query(Uris.createEntryUri(id), new String[]{"read_ts"}, null, null, null));
    }

    @Test
    public void theReaderShowsTheEntryAtThePositionAndItsNeighboursMarkingThemRead() throws Exception {
        long feed = insertFeed("http://a/", "Feed", null);
        long one = insertEntry(feed, "1", "one", 1000);
        long two = insertEntry(feed, "2", "two", 2000);
        long three = insertEntry(feed, "3", "three", 3000);

        // Sorted by published_ts (1000, 2000, 3000), position 1 is the entry two.
        ReaderActivity activity = start(ReaderActivity.class, new Intent()
                .putExtra("cursor_sort_order", "published_ts").putExtra("cursor_position", 1));
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
        waitFor(() -> currentPage(pager) != null && text(currentPage(pager), R.id.title).equals("two") && !readTs(two).equals("0"));
        assertEquals("Feed", text(currentPage(pager), R.id.feed));
        WebView content = (WebView) currentPage(pager).findViewById(R.id.content);
        // The entry HTML is loaded with the entry link as base URL, so relative references in it
        // resolve against the article.
        assertEquals("http://example.com/2", shadowOf(content).getLastLoadDataWithBaseURL().baseUrl);
        // Showing two leaves one, the page before it, unread.
        assertEquals("0", readTs(one));

        // false turns off the scroll animation, so the page change happens at once.
        pager.setCurrentItem(2, false);
        waitFor(() -> text(currentPage(pager), R.id.title).equals("three") && !readTs(three).equals("0"));
        // Moving on to three still leaves one unread.
        assertEquals("0", readTs(one));
    }

    // Feed preferences

    private static FeedPreferencesActivity feedPreferences(long feed) throws Exception {
        FeedPreferencesActivity activity = start(FeedPreferencesActivity.class, new Intent().setData(Uris.createFeedUri(feed)));
        EditText title = (EditText) activity.findViewById(R.id.title);
        waitFor(() -> title.getHint() != null);
        return activity;
    }

    /**
     * Title, category name and update_time of one feed, joined with "|"; a NULL value reads as
     * "null".
     */
    private static String feedRow(long feed) {
        return column(resolver().query(Uris.createFeedUri(feed), new String[]{"title"}, null, null, null)) + "|"
                + column(resolver().query(Uris.createFeedUri(feed), new String[]{"category_name"}, null, null, null)) + "|"
                + column(resolver().query(Uris.createFeedUri(feed), new String[]{"update_time"}, null, null, null));
    }

    @Test
    public void feedPreferencesSaveTitleCategoryAndModeThenClearTheTitleAndUnsubscribe() throws Exception {
        long feed = insertFeed("http://a/", "Own", null);
        insertEntry(feed, "1", "one", 1000);

        FeedPreferencesActivity activity = feedPreferences(feed);
        ((EditText) activity.findViewById(R.id.title)).setText("Mine");
        ((EditText) activity.findViewById(R.id.category)).setText("Tech");
        ((Spinner) activity.findViewById(R.id.update_mode)).setSelection(1);
        activity.findViewById(R.id.save).performClick();
        assertTrue(activity.isFinishing());
        // Saving finishes the activity; the stored row then has the user title, the new category
        // and a NULL update_time.
        waitFor(() -> feedRow(feed).equals("Mine|Tech|null"));

        activity = feedPreferences(feed);
        assertEquals("Mine", text(activity.findViewById(android.R.id.content), R.id.title));
        ((EditText) activity.findViewById(R.id.title)).setText("");
        activity.findViewById(R.id.save).performClick();
        // An empty user title is stored as NULL, so the displayed title falls back to the feed's
        // own title, Own.
        waitFor(() -> feedRow(feed).startsWith("Own|Tech|"));
        assertEquals("null", column(resolver().query(Uris.createFeedUri(feed), new String[]{"user_title"}, null, null, null)));

        feedPreferences(feed).findViewById(R.id.unsubscribe).performClick();
        waitFor(() -> column(resolver().query(Uris.FEEDS_CONTENT_URI, new String[]{"_id"}, null, null, null)).isEmpty());
        // Unsubscribing also removes the feed's entries from the visible list.
        assertEquals("", visibleTitles());
    }

    // Entry rules

    private static EntryRuleCreateActivity rule(long entry) throws Exception {
        EntryRuleCreateActivity activity = start(EntryRuleCreateActivity.class, new Intent().putExtra("entry_rule_action", "exclude").putExtra("entry_id", entry));
        waitFor(() -> text(activity.findViewById(android.R.id.content), R.id.mask).length() > 0);
        return activity;
    }

    @Test
    public void entryRulesHideTheEntriesTheyMatchAndAnEmptyMaskIsRefused() throws Exception {
        long a = insertFeed("http://a/", "a", null);
        long b = insertFeed("http://b/", "b", null);
        long ad = insertEntry(a, "1", "Ad: buy", 1000);
        insertEntry(a, "2", "Ad: buy", 2000);
        insertEntry(a, "3", "News", 3000);
        insertEntry(b, "4", "Ad: buy now", 4000);

        EntryRuleCreateActivity activity = rule(ad);
        assertEquals("Ad: buy", text(activity.findViewById(android.R.id.content), R.id.mask));
        ((EditText) activity.findViewById(R.id.mask)).setText("");
        activity.findViewById(R.id.save).performClick();
        // Saving an empty mask sets an error on the field and keeps the screen open.
        assertNotNull(((EditText) activity.findViewById(R.id.mask)).getError());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.mask)).setText("Ad: buy");
        activity.findViewById(R.id.save).performClick();
        // The rule is limited to feed a by default: both "Ad: buy" entries there are hidden, while
        // "Ad: buy now" in feed b stays visible.
        waitFor(() -> visibleTitles().equals("Ad: buy now,News"));
        // match_count holds the two entries the rule hid.
        assertEquals("2", column(resolver().query(Uris.ENTRY_RULES_URI, new String[]{"match_count"}, null, null, null)));

        activity = rule(ad);
        ((CheckBox) activity.findViewById(R.id.all_feeds)).setChecked(true);
        ((EditText) activity.findViewById(R.id.mask)).setText("Ad%");
        activity.findViewById(R.id.save).performClick();
        // With all feeds checked, the mask "Ad%" also matches "Ad: buy now" in feed b, leaving
        // only News.
        waitFor(() -> visibleTitles().equals("News"));
    }

    // Settings

    private static PreferencesActivity pick(String key, File file) {
        PreferencesActivity activity = start(PreferencesActivity.class, new Intent());
        Preference preference = activity.findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        return activity;
    }

    @Test
    public void settingsImportAndExportOpml() throws Exception {
        File file = File.createTempFile("feeds", ".opml");
        // One category holding two feeds, so the import should report two feeds and give both the
        // category News.
        Files.write(file.toPath(), "<opml><body><outline text=\"News\"><outline text=\"One\" xmlUrl=\"http://one/\"/><outline text=\"Two\" xmlUrl=\"http://two/\"/></outline></body></opml>".getBytes(UTF_8));
        pick("import_opml", file);
        waitFor(() -> "2 feeds imported".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("News,News", column(resolver().query(Uris.FEEDS_CONTENT_URI, new String[]{"category_name"}, null, null, null)));

        Files.write(file.toPath(), "not xml".getBytes(UTF_8));
        pick("import_opml", file);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("OPML failed"));
        // A document that is not XML reports a failure and leaves the two imported feeds as they
        // were.
        assertEquals("News,News", column(resolver().query(Uris.FEEDS_CONTENT_URI, new String[]{"category_name"}, null, null, null)));

        File export = File.createTempFile("export", ".opml");
        pick("export_opml", export);
        waitFor(() -> "2 feeds exported".equals(ShadowToast.getTextOfLatestToast()));
        // The exported file must load back with Opml.load and list the feeds in import order.
        Opml opml = Opml.load(new FileInputStream(export));
        assertEquals("http://one/", opml.feeds.get(0).xmlUrl);
        assertEquals("http://two/", opml.feeds.get(1).xmlUrl);
    }

    @Test
    public void theProxySettingReachesEveryRequest() {
        PreferencesActivity activity = start(PreferencesActivity.class, new Intent());
        ((ListPreference) activity.findPreference("proxy_type")).setValue("HTTP");
        ((EditTextPreference) activity.findPreference("proxy_host")).setText("proxy.test");
        ((EditTextPreference) activity.findPreference("proxy_port")).setText("8080");

        // Only the three preferences were changed, yet ProxySelector.getDefault is expected to
        // route any HTTP URI through proxy.test on port 8080.
        Proxy proxy = ProxySelector.getDefault().select(URI.create("http://example.com/")).get(0);
        assertEquals(Proxy.Type.HTTP, proxy.type());
        // The address is compared unresolved, so the test needs no DNS lookup of the proxy host.
        assertEquals(InetSocketAddress.createUnresolved("proxy.test", 8080), proxy.address());
    }

}
