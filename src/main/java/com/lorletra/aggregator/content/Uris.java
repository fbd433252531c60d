/*
 * Builds the content URIs of the storage provider for feeds, entries, categories and entry rules.
 * Constants give the collection URIs and the helpers append an id or a fixed subpath to them, so
 * createCategoryFeedsUri(5) yields the categories URI followed by /5/feeds.
 */
package com.lorletra.aggregator.content;

import android.content.ContentUris;
import android.net.Uri;

public final class Uris {

    /**
     * All URIs use the authority com.lorletra.aggregator.storage, which the content provider must
     * match.
     */
    public static final Uri FEEDS_CONTENT_URI = Uri.parse("content://com.lorletra.aggregator.storage/feeds");
    /**
     * Subpaths of the feeds collection, so scheduled and defaults sit where a feed id would
     * otherwise go.
     */
    public static final Uri SCHEDULED_FEEDS_URI = Uri.withAppendedPath(FEEDS_CONTENT_URI, "scheduled");
    public static final Uri FEED_DEFAULTS_URI = Uri.withAppendedPath(FEEDS_CONTENT_URI, "defaults");

    public static final Uri ENTRIES_URI = Uri.parse("content://com.lorletra.aggregator.storage/entries");
    public static final Uri ENTRIES_VISIBLE_URI = Uri.withAppendedPath(ENTRIES_URI, "visible");

    public static final Uri CATEGORIES_URI = Uri.parse("content://com.lorletra.aggregator.storage/categories");

    public static final Uri ENTRY_RULES_URI = Uri.parse("content://com.lorletra.aggregator.storage/rules");

    public static Uri createFeedUri(long feedId) {
        return ContentUris.withAppendedId(FEEDS_CONTENT_URI, feedId);
    }

    /**
     * Appends the id text as a path segment, giving the same shape as the long overload for a
     * numeric string.
     */
    public static Uri createFeedUri(String feedId) {
        return Uri.withAppendedPath(FEEDS_CONTENT_URI, feedId);
    }

    /**
     * Takes any feed URI, so createFeedUpdatesUri(createFeedUri(7)) ends in /feeds/7/updates.
     */
    public static Uri createFeedUpdatesUri(Uri feedUri) {
        return Uri.withAppendedPath(feedUri, "updates");
    }

    public static Uri createEntryUri(long entryId) {
        return ContentUris.withAppendedId(ENTRIES_URI, entryId);
    }

    public static Uri createCategoryUri(long categoryId) {
        return ContentUris.withAppendedId(CATEGORIES_URI, categoryId);
    }

    public static Uri createCategoryFeedsUri(long categoryId) {
        return Uri.withAppendedPath(createCategoryUri(categoryId), "feeds");
    }

}
