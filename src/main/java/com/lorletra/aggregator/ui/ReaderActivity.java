/*
 * Pages through entries one at a time: a CursorLoader queries the visible entries with the
 * selection and sort order the calling list passed, and a ViewPager adapter builds each page from
 * the cursor row at its position. Only the first delivered cursor moves the pager to the passed
 * cursor_position; later reloads just redraw the pages. When a page becomes current and its entry
 * is still unread, a background SetEntriesFlagReadTask marks it read.
 */
package com.lorletra.aggregator.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Uris;

import java.util.Collections;

/**
 * Shows the entries of an entry list's cursor (extras cursor_selection and cursor_sort_order) one
 * per page, from cursor_position on, and marks each entry shown read.
 */
public class ReaderActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {

    /**
     * Rows are read by index, so this order is what instantiateItem and onPageSelected rely on: 0
     * _id, 1 title, 2 feed_title, 3 published_ts, 4 content, 5 link, 6 read_ts.
     */
    private static final String[] ENTRY_PROJECTION = {"_id", "title", "feed_title", "published_ts", "content", "link", "read_ts"};

    private ViewPager viewPager;
    private Cursor cursor;
    /**
     * Set on the first load so that later reloads keep the reader on the current page instead of
     * jumping back to cursor_position.
     */
    private boolean positioned;

    private final PagerAdapter adapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return cursor == null ? 0 : cursor.getCount();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            // Reporting every page as gone makes notifyDataSetChanged rebuild all live pages, so a
            // new cursor's rows replace what the old one drew.
            return POSITION_NONE;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = LayoutInflater.from(ReaderActivity.this).inflate(R.layout.reader_page, container, false);
            // The cursor position is shared with onPageSelected, so it is moved here before any
            // column is read.
            cursor.moveToPosition(position);
            ((TextView) page.findViewById(R.id.title)).setText(cursor.getString(1));
            ((TextView) page.findViewById(R.id.feed)).setText(cursor.getString(2));
            ((TextView) page.findViewById(R.id.date)).setText(DateUtils.formatDateTime(ReaderActivity.this, cursor.getLong(3), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
            String content = cursor.getString(4);
            ((WebView) page.findViewById(R.id.content)).loadDataWithBaseURL(cursor.getString(5), content == null ? "" : content, "text/html", "utf-8", null);
            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reader);

        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(this);

        getSupportLoaderManager().initLoader(1, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this, Uris.ENTRIES_VISIBLE_URI, ENTRY_PROJECTION,
                getIntent().getStringExtra("cursor_selection"), null, getIntent().getStringExtra("cursor_sort_order"));
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        cursor = data;
        adapter.notifyDataSetChanged();
        if (!positioned) {
            positioned = true;
            // Called directly because the pager need not report a selection for the page it starts
            // on, such as position 0, and that entry must still be marked read.
            int position = getIntent().getIntExtra("cursor_position", 0);
            viewPager.setCurrentItem(position, false);
            onPageSelected(position);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The loader's data is about to become unusable, so it is dropped and the pager falls to a
        // count of 0.
        cursor = null;
        adapter.notifyDataSetChanged();
    }

    /**
     * Marks the entry shown read, unless it is read already or kept unread (read_ts -1).
     */
    @Override
    public void onPageSelected(int position) {
        // Only read_ts 0 counts as unread here; a positive read time or -1 leaves the entry as it
        // is.
        if (cursor != null && cursor.moveToPosition(position) && cursor.getLong(6) == 0) {
            new SetEntriesFlagReadTask(this).execute(Collections.singletonList(cursor.getLong(0)), true);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

}
