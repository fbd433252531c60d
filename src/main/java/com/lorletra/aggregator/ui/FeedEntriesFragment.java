/*
 * Narrows the inherited entry list to the feed whose id is the feed_id argument, by supplying that
 * feed's uri and selections on feed_id.
 */
package com.lorletra.aggregator.ui;

import android.net.Uri;

import com.lorletra.aggregator.content.Uris;

import java.util.Set;

/**
 * The entries of one feed (argument feed_id).
 */
public class FeedEntriesFragment extends AllEntriesFragment {

    private long getFeedId() {
        return getArguments().getLong("feed_id");
    }

    @Override
    protected int getUpdatingUris(Set<Uri> feedUris) {
        // Returns 1 when the set of updating feed uris contains this feed's uri, else 0.
        return feedUris.contains(getFeedsUri()) ? 1 : 0;
    }

    @Override
    protected Uri getFeedsUri() {
        return Uris.createFeedUri(getFeedId());
    }

    @Override
    protected String getScopeSelection() {
        // Qualified with the entry table, unlike getUnreadScopeSelection, which filters on an
        // unqualified feed_id.
        return "entry.feed_id = " + getFeedId();
    }

    @Override
    protected String getUnreadScopeSelection() {
        return "feed_id = " + getFeedId();
    }

}
