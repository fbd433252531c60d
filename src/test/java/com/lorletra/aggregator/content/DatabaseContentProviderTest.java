/*
 * Robolectric tests of the content provider through the application's ContentResolver: feed and
 * category ordering, entry upserts by uid, visible and unread counts, exclude rules, update times
 * and pruning, scheduled feeds and defaults, cascading deletes, OPML import and export through
 * provider calls, the backup started by an insert, and refusal of unknown URIs. Rows come from
 * TestSupport helpers, and results are compared as comma-joined text of one column.
 */
package com.lorletra.aggregator.content;

import static com.lorletra.aggregator.TestSupport.column;
import static com.lorletra.aggregator.TestSupport.insertCategory;
import static com.lorletra.aggregator.TestSupport.insertEntry;
import static com.lorletra.aggregator.TestSupport.insertFeed;
import static com.lorletra.aggregator.TestSupport.resolver;
import static com.lorletra.aggregator.TestSupport.waitFor;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lorletra.aggregator.service.ContentBackupService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseContentProviderTest {

    private final ContentResolver resolver = resolver();
    private static final String[] TITLE = {"title"};

    /**
     * Takes key/value pairs and stores each non-null value as its text; null stays SQL NULL.
     */
    private void update(Uri uri, Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put((String) pairs[i], pairs[i + 1] == null ? null : pairs[i + 1].toString());
        }
        resolver.update(uri, values, null, null);
    }

    /**
     * TestSupport.column appends a NULL as the text "null", which is what some assertions compare
     * against.
     */
    private String feedColumn(long feedId, String column) {
        return column(resolver.query(Uris.createFeedUri(feedId), new String[]{column}, null, null, null));
    }

    /**
     * Sorting by plain title puts capitals first: "Sports…" and "Weather" come before "sports
     * again".
     */
    private String visibleTitles() {
        return column(resolver.query(Uris.ENTRIES_VISIBLE_URI, TITLE, null, null, "title"));
    }

    @Test
    public void feedsComeByCategoryThenTitleWithTheUncategorizedLast() {
        long tech = insertCategory("tech");
        long arts = insertCategory("Arts");
        insertFeed("http://a/", "zeta", null);
        insertFeed("http://b/", "beta", tech);
        insertFeed("http://c/", "Alpha", tech);
        insertFeed("http://d/", "gamma", arts);

        // Categories and titles sort ignoring case, Arts before tech and Alpha before beta, and
        // the feed with no category comes last.
        assertEquals("gamma,Alpha,beta,zeta", column(resolver.query(Uris.FEEDS_CONTENT_URI, TITLE, null, null, null)));
        assertEquals("Alpha,beta", column(resolver.query(Uris.createCategoryFeedsUri(tech), TITLE, null, null, null)));

        insertEntry(insertFeed("http://e/", "epsilon", tech), "u1", "in tech", 1000);
        insertEntry(insertFeed("http://f/", "phi", arts), "u2", "in arts", 1000);
        Uri techEntries = Uri.withAppendedPath(Uris.createCategoryUri(tech), "entries/visible");
        // A category's visible entries come only from its own feeds, so the arts entry is absent.
        assertEquals("in tech", column(resolver.query(techEntries, TITLE, null, null, null)));
    }

    @Test
    public void theSameUidAgainUpdatesTheEntry() {
        long feed = insertFeed("http://a/", "a", null);
        long id = insertEntry(feed, "u1", "first", 1000);

        ContentValues values = new ContentValues();
        values.put("feed_id", feed);
        values.put("uid", "u1");
        values.put("title", "second");
        // A second insert with the same feed and uid adds no row and returns null; the existing
        // entry is rewritten and keeps its id.
        assertNull(resolver.insert(Uris.ENTRIES_URI, values));
        assertEquals("second", column(resolver.query(Uris.createEntryUri(id), TITLE, null, null, null)));
    }

    @Test
    public void visibleEntriesCountTheUnreadAndPinnedOnes() {
        long feed = insertFeed("http://a/", "a", null);
        insertEntry(feed, "u1", "unread", 1000);
        // read_ts 5 stands for a read time and -1 keeps the entry unread; the first entry keeps
        // the default an insert gets.
        update(Uris.createEntryUri(insertEntry(feed, "u2", "read", 2000)), "read_ts", 5);
        update(Uris.createEntryUri(insertEntry(feed, "u3", "pinned", 3000)), "read_ts", -1);

        Uri uri = Uris.ENTRIES_VISIBLE_URI.buildUpon().appendQueryParameter("unread_count", "true").build();
        Cursor cursor = resolver.query(uri, TITLE, null, null, "published_ts DESC");
        assertEquals(3, cursor.getCount());
        // All three rows are visible, but only the unread and the kept-unread entry count, here
        // and in the feed's unread_entries; published_ts DESC gives 3000, 2000, 1000.
        assertEquals(2, cursor.getExtras().getInt("unread_count"));
        assertEquals("pinned,read,unread", column(cursor));
        assertEquals("2", feedColumn(feed, "unread_entries"));
    }

    @Test
    public void aRuleHidesWhatItMatchesUntilItIsDeleted() {
        long a = insertFeed("http://a/", "a", null);
        long b = insertFeed("http://b/", "b", null);
        insertEntry(a, "1", "Sports news", 1000);
        insertEntry(a, "2", "Weather", 1000);
        insertEntry(b, "3", "sports again", 1000);

        // The rule belongs to feed a; its mask hides "Sports news" and "Sports later" despite the
        // case, the second inserted after the rule, while feed b's "sports again" stays.
        long ruleId = ContentUris.parseId(insertRule(a, "sports%"));
        insertEntry(a, "4", "Sports later", 1000);

        assertEquals("Weather,sports again", visibleTitles());
        // match_count counts both hidden entries, the one present before the rule and the one
        // added after it.
        assertEquals("2", column(resolver.query(Uris.ENTRY_RULES_URI, new String[]{"match_count"}, null, null, null)));

        resolver.delete(Uris.ENTRY_RULES_URI, "_id = " + ruleId, null);
        // Deleting the rule brings back every entry it hid.
        assertEquals("Sports later,Sports news,Weather,sports again", visibleTitles());
    }

    @Test
    public void updateModeSetsTheNextUpdateTimeAndUpdaterWritesPrune() {
        long feed = insertFeed("http://a/", "a", null);
        long now = System.currentTimeMillis();
        update(Uris.createFeedUri(feed), "update_mode", "DISABLED");
        // DISABLED leaves no next update time.
        assertEquals("null", feedColumn(feed, "update_time"));
        update(Uris.createFeedUri(feed), "update_mode", "EVERY_1_HOUR");
        long time = Long.parseLong(feedColumn(feed, "update_time"));
        // The test accepts a next update between 45 and 60 minutes from now for the one-hour mode.
        assertTrue(time > now + 45 * 60000 && time <= now + 60 * 60000);

        update(Uris.createFeedUri(feed), "entry_count_limit", 2);
        for (int i = 1; i <= 4; i++) {
            // Four entries published at 1000 to 4000 against a limit of 2.
            insertEntry(feed, "u" + i, "e" + i, i * 1000);
        }
        // Keeping e1 unread with -1 spares it from pruning although it is the oldest.
        resolver.update(Uris.ENTRIES_URI, values("read_ts", -1), "uid = 'u1'", null);
        // an updater write: it carries update_retry, here a retry 2 quarters of an hour away
        update(Uris.createFeedUri(feed), "update_mode", "DEFAULT", "update_retry", 2);
        time = Long.parseLong(feedColumn(feed, "update_time"));
        // The retry takes precedence over the hourly mode: the next update lands 15 to 30 minutes
        // ahead.
        assertTrue(time > now + 15 * 60000 && time <= now + 30 * 60000);
        // Pruning keeps the 2 newest, e3 and e4, plus the kept-unread e1, so e2 is no longer
        // visible.
        assertEquals("e1,e3,e4", visibleTitles());
    }

    private static ContentValues values(String key, long value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    @Test
    public void scheduledFeedsAreThoseDueAndDefaultsApplyToAll() {
        long due = insertFeed("http://a/", "due", null);
        long later = insertFeed("http://b/", "later", null);
        insertFeed("http://c/", "never", null);
        update(Uris.createFeedUri(due), "update_time", 0);
        update(Uris.createFeedUri(later), "update_time", System.currentTimeMillis() + 60000);
        // Only the feed whose update_time has passed is scheduled; the one due in a minute and the
        // one never given a time are not.
        assertEquals("due", column(resolver.query(Uris.SCHEDULED_FEEDS_URI, TITLE, null, null, null)));

        update(Uris.FEED_DEFAULTS_URI, "default_show_read_entries", 1);
        // A change to the defaults shows on every feed, including one never updated directly.
        assertEquals("1", feedColumn(later, "default_show_read_entries"));
    }

    private Uri insertRule(Long feedId, String mask) {
        ContentValues rule = new ContentValues();
        rule.put("feed_id", feedId);
        rule.put("action", "exclude");
        rule.put("column", "title");
        rule.put("mask", mask);
        return resolver.insert(Uris.ENTRY_RULES_URI, rule);
    }

    @Test
    public void deletingAFeedDeletesItsEntriesRulesAndUpdates() {
        long feed = insertFeed("http://a/", "a", null);
        long other = insertFeed("http://b/", "b", null);
        insertEntry(feed, "1", "one", 1000);
        insertEntry(other, "2", "two", 1000);
        insertRule(feed, "x");
        Uri updates = Uris.createFeedUpdatesUri(Uris.createFeedUri(feed));
        // An update record for the feed, so the delete can be shown to remove it as well.
        resolver.insert(updates, values("start_time", 1));

        // a selection with OR only narrows the feed of the URI
        String[] both = {"http://a/", "http://b/"};
        resolver.update(Uris.createFeedUri(feed), values("sort_order", 7), "url = ? OR url = ?", both);
        // If the OR escaped the feed's own condition, feed b would also have got sort_order 7.
        assertEquals("null", feedColumn(other, "sort_order"));
        // The same selection deletes only the one feed, and with it its entry, rule and update
        // record; feed b's entry remains.
        assertEquals(1, resolver.delete(Uris.createFeedUri(feed), "url = ? OR url = ?", both));
        assertEquals("two", visibleTitles());
        assertEquals("", column(resolver.query(Uris.ENTRY_RULES_URI, TITLE_OF_RULE, null, null, null)));
        assertEquals("", column(resolver.query(updates, null, null, null, null)));
    }

    private static final String[] TITLE_OF_RULE = {"mask"};

    @Test
    public void opmlStoredThenLoadedGivesTheFeedsAndRulesBack() throws Exception {
        String text = "<opml version=\"2.0\"><body><outline text=\"News\">"
                + "<outline text=\"One\" type=\"rss\" xmlUrl=\"http://one.example/rss\" htmlUrl=\"http://one.example/\"/>"
                + "<outline text=\"Two\" title=\"Two own\" xmlUrl=\"http://two.example/rss\"/>"
                + "</outline></body></opml>";
        Bundle extras = new Bundle();
        extras.putParcelable("opml", Opml.load(new ByteArrayInputStream(text.getBytes(UTF_8))));
        // The parsed OPML travels as a parcelable under "opml" in the call extras.
        resolver.call(Uris.FEEDS_CONTENT_URI, "store_opml", "opml", extras);

        Cursor feeds = resolver.query(Uris.FEEDS_CONTENT_URI, new String[]{"_id", "title", "category_name"}, null, null, null);
        assertTrue(feeds.moveToFirst());
        // A feed takes its title from the outline text and its category from the enclosing
        // outline.
        assertEquals("One", feeds.getString(1));
        assertEquals("News", feeds.getString(2));
        // A rule added after the import must come back in the export.
        insertRule(feeds.getLong(0), "ads%");
        assertTrue(feeds.moveToNext());
        assertEquals("Two", feeds.getString(1));
        feeds.close();

        Opml opml = resolver.call(Uris.FEEDS_CONTENT_URI, "load_opml", "opml", null).getParcelable("opml");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        opml.dump(output);
        // Dumping and parsing again checks the exported text, not only the object the call
        // returned.
        Opml loaded = Opml.load(new ByteArrayInputStream(output.toByteArray()));
        assertEquals(2, loaded.feeds.size());
        assertEquals("http://one.example/rss", loaded.feeds.get(0).xmlUrl);
        assertEquals("News", loaded.feeds.get(0).category);
        assertEquals("ads%", loaded.feeds.get(0).entryRules.get(0).mask);
        // Two's title attribute survives as its own xml title, apart from the text shown as its
        // title.
        assertEquals("Two own", loaded.feeds.get(1).xmlTitle);
    }

    @Test
    public void insertingAFeedStartsTheBackup() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        insertFeed("http://backup.example/rss", "backed up", null);

        // Inserting the feed queued a start of ContentBackupService; the test then runs that
        // service itself.
        Intent intent = shadowOf(application).getNextStartedService();
        assertEquals(ContentBackupService.class.getName(), intent.getComponent().getClassName());
        Robolectric.buildService(ContentBackupService.class, intent).create().startCommand(0, 1);
        File backup = new File(application.getFilesDir(), ContentBackupService.BACKUP_FILE);
        // The file is written in the background, so the wait lasts until the closing tag is
        // present, not merely the file.
        waitFor(() -> backup.exists() && readText(backup).contains("</opml>"));
        assertTrue(readText(backup).contains("xmlUrl=\"http://backup.example/rss\""));
    }

    private static String readText(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), UTF_8);
        } catch (java.io.IOException exception) {
            // A missing or unreadable file reads as empty, so waitFor keeps polling instead of
            // failing.
            return "";
        }
    }

    @Test
    public void anUnknownUriIsUnsupported() {
        // A URI the provider does not recognise raises UnsupportedOperationException instead of
        // returning an empty cursor.
        assertThrows(UnsupportedOperationException.class, () -> resolver.query(Uri.parse("content://com.lorletra.aggregator.storage/unknown"), null, null, null, null));
    }

}
