package com.lorletra.aggregator.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.lorletra.aggregator.content.Uris;

import java.util.Set;

/**
 * The entries of all feeds. Loader 2 loads the feeds of the list (getFeedsUri), which also give
 * the "show read entries" default, then starts the entries loader.
 */
public class AllEntriesFragment extends EntryListFragment {

    private static final String[] FEED_PROJECTION = {"_id", "default_show_read_entries"};

    private boolean showReadEntries;

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (id == 2) {
            return new CursorLoader(getActivity(), getFeedsUri(), FEED_PROJECTION, null, null, null);
        }
        return super.onCreateLoader(id, args);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (loader.getId() == 2) {
            showReadEntries = data.moveToFirst() && data.getInt(1) != 0;
            setShowReadEntries(showReadEntries);
            getActivity().supportInvalidateOptionsMenu();
            restartEntriesLoader();
        } else {
            super.onLoadFinished(loader, data);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (loader.getId() != 2) {
            super.onLoaderReset(loader);
        }
    }

    @Override
    protected int getUpdatingUris(Set<Uri> feedUris) {
        return feedUris.size();
    }

    @Override
    protected Uri getFeedsUri() {
        return Uris.FEEDS_CONTENT_URI;
    }

    /**
     * Which entries of the entries query belong to the list; null for all.
     */
    protected String getScopeSelection() {
        return null;
    }

    /**
     * The same, with the columns of the entry table only.
     */
    protected String getUnreadScopeSelection() {
        return null;
    }

    private static String and(String scope, String selection) {
        return scope == null ? selection : selection == null ? scope : scope + " AND (" + selection + ")";
    }

    @Override
    protected String getEntriesSelection() {
        return and(getScopeSelection(), showReadEntries ? null : "entry.read_ts <= 0 OR entry.read_ts >= " + getSession());
    }

    @Override
    protected String getEntriesSortOrder() {
        return "published_ts DESC, entry._id DESC";
    }

    @Override
    protected String getUnreadEntriesSelection() {
        return and(getUnreadScopeSelection(), "read_ts <= 0");
    }

}
