/*
 * Narrows the all-entries list to one category. Loader 2 here loads that category's feeds. Their
 * ids are kept so that the unread selection and the count of updating feeds can name exactly those
 * feeds.
 */
package com.lorletra.aggregator.ui;

import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.Loader;
import android.text.TextUtils;

import com.lorletra.aggregator.content.Uris;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The entries of the feeds of one category (argument category_id).
 */
public class CategoryEntriesFragment extends AllEntriesFragment {

    private final List<Long> feedIds = new ArrayList<>();

    private long getCategoryId() {
        return getArguments().getLong("category_id");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The ids are refilled before super.onLoadFinished restarts the entries loader, so they
        // are current by then.
        if (loader.getId() == 2) {
            feedIds.clear();
            for (boolean row = data.moveToFirst(); row; row = data.moveToNext()) {
                feedIds.add(data.getLong(0));
            }
        }
        super.onLoadFinished(loader, data);
    }

    @Override
    protected int getUpdatingUris(Set<Uri> feedUris) {
        int count = 0;
        for (long feedId : feedIds) {
            // E.g. with feeds 3 and 7 in the category and only feed 7's URI updating, the count is
            // 1.
            if (feedUris.contains(Uris.createFeedUri(feedId))) {
                count++;
            }
        }
        return count;
    }

    @Override
    protected Uri getFeedsUri() {
        return Uris.createCategoryFeedsUri(getCategoryId());
    }

    @Override
    protected String getScopeSelection() {
        return "feed.category_id = " + getCategoryId();
    }

    @Override
    protected String getUnreadScopeSelection() {
        // With no feeds in the category this gives "feed_id IN ()". SQLite accepts an empty list,
        // and it matches no row.
        return "feed_id IN (" + TextUtils.join(", ", feedIds) + ")";
    }

}
