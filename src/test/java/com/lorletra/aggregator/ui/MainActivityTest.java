/*
 * Drives MainActivity on a wide screen over data seeded before each test: a News category holding
 * feed Alpha, an uncategorised feed Beta marked with one failed update, two unread Alpha entries
 * three days old, and an unread and a read Beta entry. Setup waits until the entry list shows six
 * positions, which is the baseline every test starts from. Tests then check the drawer rows and
 * their unread counts, navigation and collapse from the drawer, the read-entries toggle,
 * mark-all-read, the long-press action mode and the entry icon. Because loaders and database
 * writes finish asynchronously, results are awaited with waitFor, and posted work is run by idling
 * the main looper.
 */
package com.lorletra.aggregator.ui;

import static com.lorletra.aggregator.TestSupport.column;
import static com.lorletra.aggregator.TestSupport.insertCategory;
import static com.lorletra.aggregator.TestSupport.insertEntry;
import static com.lorletra.aggregator.TestSupport.insertFeed;
import static com.lorletra.aggregator.TestSupport.resolver;
import static com.lorletra.aggregator.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Uris;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1000dp-h800dp")
public class MainActivityTest {

    /**
     * One day in milliseconds, used to set entries apart by date.
     */
    private static final long DAY = 24 * 3600000L;

    private long news;
    private long alpha;
    private long beta;
    private long old;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        news = insertCategory("News");
        alpha = insertFeed("http://a/", "Alpha", news);
        beta = insertFeed("http://b/", "Beta", null);
        ContentValues failed = new ContentValues();
        failed.put("update_retry", 1);
        // A non-zero update_retry is what makes Beta appear as FEED_ITEM_ALERT in the drawer.
        resolver().update(Uris.createFeedUri(beta), failed, null, null);
        long now = System.currentTimeMillis();
        old = insertEntry(alpha, "1", "old", now - 3 * DAY);
        insertEntry(alpha, "2", "earlier", now - 3 * DAY + 1000);
        insertEntry(beta, "3", "latest", now);
        insertEntry(beta, "4", "read", now - DAY);
        // Any positive read_ts marks the entry as read, so uid 4 drops out of the unread counts
        // and the default list.
        resolver().update(Uris.ENTRIES_URI, values("read_ts", 5), "uid = '4'", null);

        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Six positions for three unread entries, and eight once the read one is shown, means each
        // entry takes two adapter positions.
        waitFor(() -> entryList().getAdapter() != null && entryList().getAdapter().getItemCount() == 6);
    }

    private static ContentValues values(String key, long value) {
        ContentValues values = new ContentValues();
        values.put(key, value);
        return values;
    }

    private Fragment content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private RecyclerView entryList() {
        return (RecyclerView) content().getView().findViewById(R.id.list);
    }

    /**
     * Measures and lays out the list at 1000 by 3000 pixels so that the view holders for all
     * positions are bound; findViewHolderForAdapterPosition only returns attached holders.
     */
    private RecyclerView.ViewHolder row(int position) {
        RecyclerView list = entryList();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(position);
    }

    private ListView drawer() {
        return (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.feed_list).getView().findViewById(R.id.list);
    }

    /**
     * Builds a fresh row view for each drawer position and reads its holder from the view tag,
     * giving one "type name count" line per row.
     */
    private String drawerRows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < drawer().getCount(); i++) {
            FeedListAdapter.ViewHolder holder = (FeedListAdapter.ViewHolder) drawer().getAdapter().getView(i, null, drawer()).getTag();
            rows.append(((FeedListAdapter.Item) drawer().getItemAtPosition(i)).getType()).append(' ').append(holder.nameTextView.getText())
                    .append(' ').append(holder.countTextView.getText()).append('\n');
        }
        return rows.toString();
    }

    /**
     * Idles the main looper after the click so that fragment transactions and other posted work
     * finish before the caller asserts.
     */
    private View drawerClick(int position, boolean longClick) {
        View view = drawer().getAdapter().getView(position, null, drawer());
        long id = drawer().getAdapter().getItemId(position);
        if (longClick) {
            drawer().getOnItemLongClickListener().onItemLongClick(drawer(), view, position, id);
        } else {
            drawer().performItemClick(view, position, id);
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return view;
    }

    @Test
    public void startsWithTheDrawerAndAllEntriesWithDateHeadersAndTheUnreadCount() {
        assertTrue(content() instanceof AllEntriesFragment);
        assertEquals("All entries", activity.getSupportActionBar().getSubtitle());
        // Counts are unread entries: three in all, two in News and Alpha, one in Beta, because uid
        // 4 is read.
        assertEquals("ALL_ENTRIES_ITEM All entries 3\nCATEGORY_ITEM News 2\nCATEGORY_FEED_ITEM Alpha 2\nFEED_ITEM_ALERT Beta 1\n", drawerRows());

        // The newest entry, latest, sits at position 1, below the first position.
        assertEquals("latest", ((TextView) row(1).itemView.findViewById(R.id.title)).getText());
        assertEquals(View.VISIBLE, row(0).itemView.getVisibility());
        assertEquals(View.VISIBLE, row(2).itemView.getVisibility());
        // Position 4 is hidden while positions 0 and 2 are visible.
        assertEquals(View.GONE, row(4).itemView.getVisibility());
        assertEquals("3", ((TextView) content().getView().findViewById(R.id.count)).getText());
    }

    @Test
    public void theDrawerOpensEntriesCollapsesCategoriesAndOpensFeedPreferences() {
        // Position 2 is Alpha and position 1 is News, following the drawer order asserted in the
        // first test.
        drawerClick(2, false);
        assertTrue(content() instanceof FeedEntriesFragment);
        assertEquals(alpha, content().getArguments().getLong("feed_id"));
        drawerClick(1, false);
        assertTrue(content() instanceof CategoryEntriesFragment);
        assertEquals(news, content().getArguments().getLong("category_id"));

        // A long click on the category hides its feed, leaving three rows; a second long click
        // brings it back.
        drawerClick(1, true);
        assertEquals(3, drawer().getCount());
        drawerClick(1, true);
        assertEquals(4, drawer().getCount());

        // With the category expanded again, position 3 is Beta, and a long click opens its
        // preferences for that feed's URI.
        drawerClick(3, true);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeedPreferencesActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uris.createFeedUri(beta), intent.getData());
    }

    @Test
    public void readEntriesShowOnTheToggleAndTheButtonMarksAllRead() throws Exception {
        shadowOf(activity).clickMenuItem(R.id.show_read_entries);
        waitFor(() -> entryList().getAdapter().getItemCount() == 8);

        content().getView().findViewById(R.id.mark_all_read).performClick();
        // Waits until no entry is left with read_ts 0 and the unread count view stops being
        // visible.
        waitFor(() -> column(resolver().query(Uris.ENTRIES_URI, new String[]{"_id"}, "read_ts = 0", null, null)).isEmpty());
        waitFor(() -> content().getView().findViewById(R.id.count).getVisibility() != View.VISIBLE);
    }

    private String readTs(long id) {
        return column(resolver().query(Uris.createEntryUri(id), new String[]{"read_ts"}, null, null, null));
    }

    /**
     * Long-clicks position 5, the entry old, to start the action mode, runs posted work so the
     * mode's menu exists, then taps the given action.
     */
    private void actionItem(int id) {
        assertTrue(row(5).itemView.performLongClick());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        activity.findViewById(id).performClick();
    }

    @Test
    public void theActionModeMarksReadKeepsUnreadSharesAndExcludes() throws Exception {
        actionItem(R.id.mark_read);
        // Marking read stores a positive read_ts and dims the row below full alpha.
        waitFor(() -> Long.parseLong(readTs(old)) > 0 && row(5).itemView.getAlpha() < 1);

        actionItem(R.id.mark_pinned);
        // The pin action stores -1 as read_ts for the entry.
        waitFor(() -> readTs(old).equals("-1"));

        actionItem(R.id.share);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // The started activity wraps the real intent in EXTRA_INTENT, so the ACTION_SEND is read
        // from there.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://example.com/1", share.getStringExtra(Intent.EXTRA_TEXT));

        actionItem(R.id.exclude);
        Intent exclude = shadowOf(activity).getNextStartedActivity();
        assertEquals(EntryRuleCreateActivity.class.getName(), exclude.getComponent().getClassName());
        // Exclude hands the entry id to the rule screen; -1 is only the default if the extra is
        // missing.
        assertEquals(old, exclude.getLongExtra("entry_id", -1));
    }

    @Test
    public void theIconOpensTheLinkAndMarksTheEntryRead() throws Exception {
        row(5).itemView.findViewById(R.id.icon).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/1", view.getDataString());
        // Opening the link also marks the entry read, which shows up as a positive read_ts.
        waitFor(() -> Long.parseLong(readTs(old)) > 0);
    }

}
