/*
 * Exposes SQLite tables of feeds, entries, entry rules, categories, feed update history and feed
 * defaults through content URIs. The query, insert, update and delete methods match the URI with
 * the static UriMatcher, add URI-derived conditions to the caller's selection through AND, and
 * hand off to per-table helpers. Most helpers build their SQL with SQLiteQueryBuilder and the
 * static projection maps. Read cursors are registered on a notification URI, and the write helpers
 * call notifyChange on the URIs whose results they change; feed and rule writes also call
 * ContentBackupService.start. Feed updates recompute the next scheduled update time and, for
 * non-user updates, trim old entries. The call method converts feeds and rules to and from an Opml
 * object.
 */
package com.lorletra.aggregator.content;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.lorletra.aggregator.service.ContentBackupService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DatabaseContentProvider extends ContentProvider {

    /**
     * Maps content URIs under the com.lorletra.aggregator.storage authority to the integer codes
     * that query, insert, update, delete and getType switch on. A URI that matches none yields
     * NO_MATCH and falls into the default branches, which throw UnsupportedOperationException.
     */
    private static final UriMatcher uriMatcher;

    /**
     * Translates the column names callers may request into SQL expressions for the joined feed
     * query, so qualified names, coalesced titles and computed counts can be asked for by a plain
     * name.
     */
    private static final Map<String, String> feedProjectionMap;
    /**
     * Used by queryEntries. Names are qualified because entry, feed and category share column
     * names such as _id and link.
     */
    private static final Map<String, String> entryProjectionMap;
    /**
     * Used only by queryEntryRules, whose table expression includes the excluded_entries and
     * included_entries subqueries.
     */
    private static final Map<String, String> entryRuleProjectionMap;

    /**
     * Set once in onCreate and used by every query and write. onCreate must have run before any
     * other method, or these are null.
     */
    private ContentResolver contentResolver;
    private SQLiteOpenHelper databaseOpenHelper;

    @Override
    public boolean onCreate() {
        // Without a context the provider cannot reach its resolver or database, so creation throws
        // rather than returning with null fields.
        Context context = getContext();
        if (context == null) {
            throw new IllegalStateException("Null context!");
        }

        contentResolver = context.getContentResolver();
        // SQLiteOpenHelper opens the database lazily, so nothing is read or written until a helper
        // below calls getReadableDatabase or getWritableDatabase.
        databaseOpenHelper = new DatabaseOpenHelper(context);

        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Only a single-feed URI reports a MIME type. Every other URI throws here, including the
        // ones that query accepts.
        switch (uriMatcher.match(uri)) {
            case 2: /* feeds/# */
                return "vnd.android.cursor.item/vnd.lorletra.aggregator.feed";
            default:
                throw new UnsupportedOperationException(uri.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor;

        // Each case puts its URI-derived condition in front of the caller's selection with AND, so
        // the caller's clause can only narrow the rows. Cases 14 and 6 fall through to add a
        // further clause or to reach the shared query.
        switch (uriMatcher.match(uri)) {
            case 1: /* feeds */
            case 2: /* feeds/# */
            case 13: /* categories/#/feeds */
                cursor = queryFeeds(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 3: /* entries */
                cursor = queryEntries(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 14: /* categories/#/entries/visible */
                // There is deliberately no break here. Segment 1, the category id, narrows the
                // selection to the category's feeds, then the visible entries query follows.
                selection = AND("feed.category_id = " + uri.getPathSegments().get(1), selection);
            case 4: /* entries/visible */
                // An entry is visible when some rule included it or no rule excluded it. AND wraps
                // this OR in parentheses so it cannot widen the caller's clause. Case 14 also
                // arrives here, with its category condition already added.
                selection = AND("entry.included IS NOT NULL OR entry.excluded IS NULL", selection);
                cursor = queryEntries(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 5: /* entries/# */
                // Qualified as entry._id because the entries query joins feed and category, and
                // both of them also have _id columns.
                selection = AND("entry._id = " + uri.getLastPathSegment(), selection);
                cursor = queryEntries(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 6: /* feeds/#/rules */
                // Falls through into case 8 with the feed's rules selected. Here feed_id is
                // unambiguous, because the joined subqueries expose only _id and count.
                selection = AND("feed_id = " + uri.getPathSegments().get(1), selection);
            case 8: /* rules */
                cursor = queryEntryRules(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 7: /* feeds/#/updates */
                cursor = queryFeedUpdates(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 9: /* feeds/scheduled */
                // Selects feeds whose next update time has passed. A NULL update_time, which
                // updateFeed stores for DISABLED or unknown modes, never compares as less, so
                // those feeds are never returned here.
                selection = AND("update_time < " + System.currentTimeMillis(), selection);
                cursor = queryFeeds(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 11: /* categories */
                cursor = queryCategories(uri, projection, selection, selectionArgs, sortOrder);
                break;
            case 12: /* categories/# */
                selection = AND("category._id = " + uri.getLastPathSegment(), selection);
                cursor = queryCategories(uri, projection, selection, selectionArgs, sortOrder);
                break;
            default:
                throw new UnsupportedOperationException(uri.toString());
        }

        return cursor;
    }

    /**
     * Reads feeds joined with their category and feed_defaults, translating requested columns
     * through feedProjectionMap. For feeds/# and categories/#/feeds it matches the URI again and
     * adds the id condition with appendWhere, which the builder combines with the caller's
     * selection by AND.
     */
    private Cursor queryFeeds(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = databaseOpenHelper.getReadableDatabase();

        // build query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // feed_defaults is joined with no condition, so each feed appears once per feed_defaults
        // row. One row per feed therefore requires that table to hold a single row.
        queryBuilder.setTables("feed LEFT JOIN category ON feed.category_id = category._id, feed_defaults");
        queryBuilder.setProjectionMap(feedProjectionMap);

        switch (uriMatcher.match(uri)) {
            case 2: /* feeds/# */
                queryBuilder.appendWhere("feed._id = " + uri.getLastPathSegment());
                break;
            case 13: /* categories/#/feeds */
                String categoryId = uri.getPathSegments().get(1);
                queryBuilder.appendWhere("feed.category_id = " + categoryId);
                break;
        }

        // if no sort order is specified use the default
        if (sortOrder == null) {
            // Uncategorized feeds sort last, because the CASE yields 1 for a NULL category name
            // and 0 otherwise. Within a category, feeds sort by user title, falling back to the
            // feed's own title, ignoring case.
            sortOrder = "CASE WHEN category.name IS NULL THEN 1 ELSE 0 END, category.name COLLATE NOCASE, coalesce(user_title, xml_title) COLLATE NOCASE";
        }

        // execute query
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // register cursor for content changes
        cursor.setNotificationUri(contentResolver, Uris.FEEDS_CONTENT_URI);

        return cursor;
    }

    /**
     * Reads entries joined with their feed and category through entryProjectionMap and wraps the
     * result in an AugmentedCursor. Its extras carry a published_dates array and, when the URI has
     * unread_count=true, the unread count under the same selection.
     */
    private Cursor queryEntries(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = databaseOpenHelper.getReadableDatabase();

        // build query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("entry LEFT JOIN feed ON entry.feed_id = feed._id LEFT JOIN category ON feed.category_id = category._id, feed_defaults");
        queryBuilder.setProjectionMap(entryProjectionMap);

        Cursor cursor;
        try {
            // The row query and the optional count run inside one transaction. It is only ended,
            // never marked successful, and since no writes happen in it, nothing is lost by that.
            database.beginTransaction();

            // execute query
            Cursor entryCursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

            // create augmented cursor
            cursor = new AugmentedCursor(entryCursor);

            // create extra array to store published dates
            cursor.getExtras().putIntArray("published_dates", new int[cursor.getCount()]);

            if ("true".equals(uri.getQueryParameter("unread_count"))) {
                // appendWhere is combined with the caller's selection by AND, so the count covers
                // only unread rows among those the main query selects. A read_ts of zero or less
                // counts as unread.
                queryBuilder.appendWhere("entry.read_ts <= 0");

                // execute query again to get the unread count
                String[] unreadCountProjection = {"count(1) AS unread_count"};
                // count(1) without GROUP BY is an aggregate that yields one row. The moveToFirst
                // check still falls back to 0 if no row comes back.
                Cursor unreadCountCursor = queryBuilder.query(database, unreadCountProjection, selection, selectionArgs, null, null, sortOrder);
                cursor.getExtras().putInt("unread_count", unreadCountCursor.moveToFirst() ? unreadCountCursor.getInt(0) : 0);

                unreadCountCursor.close();
            }

            // register cursor for content changes
            cursor.setNotificationUri(contentResolver, Uris.ENTRIES_URI);
        } finally {
            database.endTransaction();
        }

        return cursor;
    }

    /**
     * Returns one feed's update history, ordered by start_time unless the caller supplies a sort
     * order. The cursor listens on this exact URI, which insertFeedUpdates notifies.
     */
    private Cursor queryFeedUpdates(Uri feedUpdatesUri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = databaseOpenHelper.getReadableDatabase();

        // build query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables("feed_update_history");
        // Segment 1 is the # in feeds/#/updates, and the matcher accepts that segment only as
        // digits.
        queryBuilder.appendWhere("feed_id = " + feedUpdatesUri.getPathSegments().get(1));

        // if no sort order is specified use the default
        if (sortOrder == null) {
            sortOrder = "start_time";
        }

        // execute query
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);

        // register cursor for content changes
        cursor.setNotificationUri(contentResolver, feedUpdatesUri);

        return cursor;
    }

    /**
     * Lists entry rules with match_count, the number of entries each rule excluded plus the number
     * it included. Case 6 arrives here with a feed_id condition already in the selection.
     */
    private Cursor queryEntryRules(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = databaseOpenHelper.getReadableDatabase();

        // build query
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setProjectionMap(entryRuleProjectionMap);
        // The two subqueries count entries per value of entry.excluded and entry.included, and
        // USING (_id) joins those values to the rule's own _id, so the query treats those entry
        // columns as holding rule ids. LEFT OUTER keeps rules with no matches; their counts are
        // NULL until coalesce in match_count turns them into 0.
        queryBuilder.setTables("entry_rule LEFT OUTER JOIN (SELECT excluded AS _id, count(1) AS count FROM entry WHERE excluded IS NOT NULL GROUP BY excluded) excluded_entries USING (_id) LEFT OUTER JOIN (SELECT included AS _id, count(1) AS count FROM entry WHERE included IS NOT NULL GROUP BY included) included_entries USING (_id)");

        // if no sort order is specified use the default
        if (sortOrder == null) {
            // Groups rules by feed. Global rules, whose feed_id is NULL, come first, since SQLite
            // sorts NULL before other values in ascending order.
            sortOrder = "feed_id, action, column, mask";
        }

        // execute query
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, "entry_rule._id", null, sortOrder);

        // register cursor for content changes
        cursor.setNotificationUri(contentResolver, uri);

        return cursor;
    }

    /**
     * Reads the category table directly, without a projection map, so callers use its raw column
     * names. categories/# arrives with the id condition already in the selection.
     */
    private Cursor queryCategories(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase database = databaseOpenHelper.getReadableDatabase();

        // if no sort order is specified use the default
        if (sortOrder == null) {
            sortOrder = "name";
        }

        // execute query
        Cursor cursor = database.query("category", projection, selection, selectionArgs, null, null, sortOrder);

        // register cursor for content changes
        cursor.setNotificationUri(contentResolver, uri);

        return cursor;
    }

    /**
     * Inserts are accepted only on collection URIs and on feeds/#/updates, which takes its feed id
     * from the path. Each helper returns the new row's URI, or null when nothing was inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri insertUri;

        switch (uriMatcher.match(uri)) {
            case 1: /* feeds */
                insertUri = insertFeed(uri, values);
                break;
            case 3: /* entries */
                insertUri = insertEntry(values);
                break;
            case 7: /* feeds/#/updates */
                insertUri = insertFeedUpdates(uri, values);
                break;
            case 8: /* rules */
                insertUri = insertEntryRule(uri, values);
                break;
            case 11: /* categories */
                insertUri = insertCategory(uri, values);
                break;
            default:
                throw new UnsupportedOperationException(uri.toString());
        }

        return insertUri;
    }

    private Uri insertCategory(Uri uri, ContentValues values) {
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        // execute insert
        long id = database.insert("category", null, values);
        // SQLiteDatabase.insert returns -1 on failure, which makes the id test yield null. On
        // success the new URI is the collection URI with the id appended.
        return id > 0 ? ContentUris.withAppendedId(uri, id) : null;
    }

    /**
     * Inserts a feed. Only when a row is created does it start the backup service and notify feed
     * cursors.
     */
    private Uri insertFeed(Uri uri, ContentValues values) {
        Uri insertUri = null;

        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        // execute insert
        long id = database.insert("feed", null, values);

        if (id > 0) {
            Context context = getContext();

            // back up content
            ContentBackupService.start(context);

            // notify listeners
            contentResolver.notifyChange(Uris.FEEDS_CONTENT_URI, null);

            // return URI for new feed
            insertUri = ContentUris.withAppendedId(uri, id);
        }

        return insertUri;
    }

    /**
     * Inserts an entry. When insertOrThrow throws an SQLException, it instead updates the existing
     * row identified by feed_id and uid. Only a fresh insert returns a URI. values is modified in
     * place, so the caller's object gains inserted_ts and, on the update path, loses three keys.
     * No change is notified here.
     */
    private Uri insertEntry(ContentValues values) {
        Uri insertUri = null;

        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        try {
            // insert timestamp
            values.put("inserted_ts", System.currentTimeMillis());

            // execute insert
            long id = database.insertOrThrow("entry", null, values);
            if (id > 0) {
                insertUri = Uris.createEntryUri(id);
            }
        } catch (SQLException e) {
            // Read before the keys are removed below; otherwise the WHERE arguments would be null.
            String[] whereArgs = {values.getAsString("feed_id"), values.getAsString("uid")};

            // feed ID and UID are used only in the WHERE clause
            values.remove("feed_id");
            values.remove("uid");

            // keep the original inserted timestamp
            values.remove("inserted_ts");

            // update
            database.update("entry", values, "feed_id = ? AND uid = ?", whereArgs);
        }

        return insertUri;
    }

    /**
     * Inserting a rule notifies rules, entries and feeds. Feed rows carry entry_rule_count, which
     * counts both the feed's own rules and the global rules.
     */
    private Uri insertEntryRule(Uri uri, ContentValues values) {
        Uri insertUri = null;

        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        // execute insert
        long id = database.insert("entry_rule", null, values);

        if (id > 0) {
            Context context = getContext();

            // back up content
            ContentBackupService.start(context);

            // notify listeners
            contentResolver.notifyChange(Uris.ENTRY_RULES_URI, null);
            contentResolver.notifyChange(Uris.ENTRIES_URI, null);
            contentResolver.notifyChange(Uris.FEEDS_CONTENT_URI, null);

            // return URI for new entity
            insertUri = ContentUris.withAppendedId(uri, id);
        }

        return insertUri;
    }

    /**
     * Adds one history row for the feed in the URI path. The feed id is written into the caller's
     * values before the insert, replacing any feed_id they held.
     */
    private Uri insertFeedUpdates(Uri uri, ContentValues values) {
        Uri insertUri = null;

        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        // add feed id
        values.put("feed_id", uri.getPathSegments().get(1));

        // execute insert
        long id = database.insert("feed_update_history", null, values);

        if (id > 0) {
            // notify listeners
            contentResolver.notifyChange(uri, null);

            // return URI for new entity
            insertUri = ContentUris.withAppendedId(uri, id);
        }

        return insertUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int updateCount;

        switch (uriMatcher.match(uri)) {
            case 2: /* feeds/# */
                updateCount = updateFeed(uri.getLastPathSegment(), values, selection, selectionArgs);
                break;
            case 3: /* entries */
                updateCount = updateEntries(values, selection, selectionArgs);
                break;
            case 4: /* entries/visible */
                // Unqualified column names suffice here because updateEntries touches only the
                // entry table.
                selection = AND("included IS NOT NULL OR excluded IS NULL", selection);
                updateCount = updateEntries(values, selection, selectionArgs);
                break;
            case 5: /* entries/# */
                selection = AND("_id = " + uri.getLastPathSegment(), selection);
                updateCount = updateEntries(values, selection, selectionArgs);
                break;
            case 10: /* feeds/defaults */
                updateCount = updateFeedDefaults(values);
                break;
            default:
                throw new UnsupportedOperationException(uri.toString());
        }

        return updateCount;
    }

    /**
     * Updates one feed, recomputing update_time whenever update_mode is among the values. It then
     * starts a backup or trims old entries, depending on whether update_retry was supplied, and
     * notifies feed and entry cursors.
     */
    private int updateFeed(String id, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        // check where clause
        if (selection != null) {
            // The matcher's # guarantees id is numeric, so it can be concatenated. The parentheses
            // keep an OR in the caller's selection inside, so it can only narrow this single feed.
            selection = "_id = " + id + " AND (" + selection + ")";
        } else {
            selection = "_id = " + id;
        }

        // check for update mode change
        if (values.containsKey("update_mode")) {
            // set the next update time
            long timestamp = System.currentTimeMillis();
            // Rounds the current time down to a 15-minute boundary (900,000 ms), so scheduled
            // times stay on that grid. For example, 2,000,000 ms becomes 2,000,000 − 2,000,000 %
            // 900,000 = 1,800,000.
            timestamp -= timestamp % (60 * 15 * 1000);

            Long nextUpdateTime;

            String updateMode = values.getAsString("update_mode");
            if ("DISABLED".equals(updateMode)) {
                // disabled
                nextUpdateTime = null;
            } else {
                // A positive update_retry delays the next update by that many 15-minute steps; for
                // example, 3 gives timestamp + 2,700,000 ms. A value of zero, or no value, uses
                // the mode's own interval.
                int updateRetry = values.containsKey("update_retry") ? values.getAsInteger("update_retry") : 0;
                if (updateRetry > 0) {
                    // retry was requested
                    nextUpdateTime = timestamp + 60 * 15 * 1000 * updateRetry;
                } else {
                    // use scheduled or default update mode
                    nextUpdateTime = nextUpdateTime(updateMode, timestamp);
                }
            }

            // A null nextUpdateTime is stored as SQL NULL, which keeps the feed out of the
            // feeds/scheduled query.
            values.put("update_time", nextUpdateTime);
        }

        // execute update query
        int updateCount = database.update("feed", values, selection, selectionArgs);

        if (updateCount > 0) {
            Context context = getContext();

            // Values without update_retry are treated as a user's edit and start a backup. Values
            // with it trigger trimming of this feed's old entries instead.
            boolean isUserUpdate = !values.containsKey("update_retry");
            if (isUserUpdate) {
                // backup feed data
                ContentBackupService.start(context);

            } else {
                // cleanup entries
                deleteOldFeedEntries(database, id);
            }

            // notify listeners
            contentResolver.notifyChange(Uris.ENTRIES_URI, null);
            contentResolver.notifyChange(Uris.FEEDS_CONTENT_URI, null);
        }

        return updateCount;
    }

    /**
     * Maps an update mode to timestamp plus that mode's interval in milliseconds. DEFAULT resolves
     * through getDefaultUpdateMode and recurses once. An unknown mode is logged and gives null,
     * which updateFeed stores as no scheduled time.
     */
    private Long nextUpdateTime(String updateMode, long timestamp) {
        switch (updateMode) {
            case "DEFAULT":
                return nextUpdateTime(getDefaultUpdateMode(), timestamp);
            case "EVERY_15_MINUTES":
                return timestamp + 60 * 15 * 1000;
            case "EVERY_30_MINUTES":
                return timestamp + 60 * 30 * 1000;
            case "EVERY_45_MINUTES":
                return timestamp + 60 * 45 * 1000;
            case "EVERY_1_HOUR":
                return timestamp + 60 * 60 * 1000;
            case "EVERY_2_HOURS":
                return timestamp + 60 * 60 * 2 * 1000;
            case "EVERY_3_HOURS":
                return timestamp + 60 * 60 * 3 * 1000;
            case "EVERY_4_HOURS":
                return timestamp + 60 * 60 * 4 * 1000;
            case "EVERY_6_HOURS":
                return timestamp + 60 * 60 * 6 * 1000;
            case "EVERY_8_HOURS":
                return timestamp + 60 * 60 * 8 * 1000;
            case "EVERY_12_HOURS":
                return timestamp + 60 * 60 * 12 * 1000;
            case "EVERY_24_HOURS":
                // The largest interval, 86,400,000 ms, still fits in an int before being widened
                // to long.
                return timestamp + 60 * 60 * 24 * 1000;
            default:
                Log.d(getClass().getName(), "Unsupported update mode");
                return null;
        }
    }

    /**
     * Fixed at EVERY_1_HOUR, which nextUpdateTime turns into a 3,600,000 ms interval.
     */
    private String getDefaultUpdateMode() {
        return "EVERY_1_HOUR";
    }

    /**
     * Keeps only the newest entry_count_limit entries of a feed. Rows are listed newest first by
     * published time, or by insert time when there is no published time, skipping entries whose
     * read_ts is -1. At most 100 rows beyond the limit are deleted per call.
     */
    private void deleteOldFeedEntries(SQLiteDatabase database, String feedId) {
        Cursor cursor = database.rawQuery("SELECT entry._id, feed.entry_count_limit, feed_defaults.default_entry_count_limit FROM entry JOIN feed ON entry.feed_id = feed._id, feed_defaults WHERE entry.feed_id = ? AND entry.read_ts != -1 ORDER BY coalesce(published_ts, inserted_ts) DESC", new String[]{feedId});

        if (cursor.moveToFirst()) {
            // Every row repeats the feed's limit and the defaults limit, so the first row is
            // enough to read both. A feed limit of 0 means the default limit applies.
            int entryCountLimit = cursor.getInt(1);
            if (entryCountLimit == 0) { // using the default entry count limit from settings
                entryCountLimit = cursor.getInt(2);
            }

            // check if we have more feed entries than the allowed limit
            if (cursor.moveToPosition(entryCountLimit)) {
                // yes, we do so build a where clause to remove the extra ones
                StringBuilder whereClauseBuffer = new StringBuilder("_id IN (").append(cursor.getString(0));

                // limit the number of entries deleted at once
                int entryDeleteLimit = 100;
                // Starts at 1 because the first id is already in the buffer, so the IN list never
                // exceeds entryDeleteLimit ids.
                for (int indexEntries = 1; indexEntries < entryDeleteLimit && cursor.moveToNext(); indexEntries++) {
                    // ... so we need to delete these as well
                    whereClauseBuffer.append(", ").append(cursor.getString(0));
                }

                whereClauseBuffer.append(")");

                // remove the feed entries
                database.delete("entry", whereClauseBuffer.toString(), null);
            }
        }

        cursor.close();
    }

    /**
     * Updates entries matching the selection and notifies entry and feed cursors; feed cursors are
     * included because feed rows carry unread counts over entries.
     */
    private int updateEntries(ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        // execute update query
        int updateCount = database.update("entry", values, selection, selectionArgs);

        if (updateCount > 0) {
            // notify listeners
            contentResolver.notifyChange(Uris.ENTRIES_URI, null);
            contentResolver.notifyChange(Uris.FEEDS_CONTENT_URI, null);
        }

        return updateCount;
    }

    private int updateFeedDefaults(ContentValues values) {
        // With no selection, every row of feed_defaults is updated. Feed and entry queries both
        // cross-join this table, so both URIs are notified.
        int updateCount = databaseOpenHelper.getWritableDatabase().update("feed_defaults", values, null, null);

        if (updateCount > 0) {
            // notify listeners
            contentResolver.notifyChange(Uris.FEEDS_CONTENT_URI, null);
            contentResolver.notifyChange(Uris.ENTRIES_URI, null);
        }

        return updateCount;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int deleteCount;

        switch (uriMatcher.match(uri)) {
            case 2: /* feeds/# */
                deleteCount = deleteFeed(uri, selection, selectionArgs);
                break;
            case 8: /* rules */
                deleteCount = deleteEntryRules(uri, selection, selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException(uri.toString());
        }

        return deleteCount;
    }

    private int deleteFeed(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        String id = uri.getLastPathSegment();
        if (selection == null) {
            selection = "_id = " + id;
        } else {
            // Uses the same id-first form as updateFeed, so the caller's clause can only narrow
            // the deletion to this feed or to nothing.
            selection = "_id = " + id + " AND (" + selection + ")";
        }

        // execute delete
        int deleteCount = database.delete("feed", selection, selectionArgs);

        if (deleteCount > 0) {
            Context context = getContext();

            // back up content
            ContentBackupService.start(context);

            // notify listeners
            contentResolver.notifyChange(Uris.ENTRIES_URI, null);
            contentResolver.notifyChange(Uris.FEEDS_CONTENT_URI, null);
        }

        return deleteCount;
    }

    /**
     * Deletes the rules matching the caller's selection. If any were removed, it starts a backup
     * and notifies rule, entry and feed cursors.
     */
    private int deleteEntryRules(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        // execute delete
        int deleteCount = database.delete("entry_rule", selection, selectionArgs);

        if (deleteCount > 0) {
            Context context = getContext();

            // back up content
            ContentBackupService.start(context);

            // notify listeners
            contentResolver.notifyChange(Uris.ENTRY_RULES_URI, null);
            contentResolver.notifyChange(Uris.ENTRIES_URI, null);
            contentResolver.notifyChange(Uris.FEEDS_CONTENT_URI, null);
        }

        return deleteCount;
    }

    /**
     * Joins the non-null clauses with AND, each wrapped in parentheses, and returns null when all
     * are null. substring(5) drops the leading " AND " but keeps the first parenthesis: AND("a",
     * null) builds " AND (a)" and returns "(a)", and AND("a", "b") returns "(a) AND (b)".
     */
    private String AND(String... clauses) {
        StringBuilder buffer = new StringBuilder();

        for (String clause : clauses) {
            if (clause != null) {
                buffer.append(" AND (").append(clause).append(')');
            }
        }

        return buffer.length() > 0 ? buffer.substring(5) : null;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Bundle result = null;
        switch (method) {
            case "load_opml":
                result = loadOpml(arg);
                break;
            case "store_opml":
                if (extras == null) {
                    throw new IllegalStateException();
                }

                Opml opml = extras.getParcelable(arg);
                storeOpml(opml);
                break;
            default:
                throw new UnsupportedOperationException(method);
        }
        return result;
    }

    /**
     * Exports every feed, with its category and rules, plus the global rules whose feed_id is
     * NULL, as one Opml. A UNION ALL gives one row per feed-rule pair, the ORDER BY keeps each
     * feed's rows adjacent, and the loop starts a new Opml.Feed whenever feed_id changes.
     */
    private Bundle loadOpml(String arg) {
        Bundle result = new Bundle();
        Opml opml = new Opml();
        opml.feeds = new ArrayList<>();

        // Both halves of the UNION ALL select these same names in this order, so their columns
        // line up by position and the loop reads them by index 0 to 10.
        String[] QUERY_PROJECTION = new String[]{"feed_id", "feed_title", "feed_xml_title", "feed_url", "feed_link", "feed_category_name", "feed_update_mode", "feed_color", "entry_rule_action", "entry_rule_column", "entry_rule_mask"};

        // feeds
        SQLiteQueryBuilder feedsQueryBuilder = new SQLiteQueryBuilder();

        Map<String, String> feedsQueryProjectionMap = new HashMap<>();
        feedsQueryProjectionMap.put("feed_id", "feed._id AS feed_id");
        feedsQueryProjectionMap.put("feed_title", "coalesce(feed.user_title, feed.xml_title) AS feed_title");
        feedsQueryProjectionMap.put("feed_xml_title", "feed.xml_title AS feed_xml_title");
        feedsQueryProjectionMap.put("feed_url", "feed.url AS feed_url");
        feedsQueryProjectionMap.put("feed_link", "feed.link AS feed_link");
        feedsQueryProjectionMap.put("feed_category_name", "category.name AS feed_category_name");
        feedsQueryProjectionMap.put("feed_update_mode", "feed.update_mode AS feed_update_mode");
        feedsQueryProjectionMap.put("feed_color", "feed.color AS feed_color");
        feedsQueryProjectionMap.put("entry_rule_action", "entry_rule.action AS entry_rule_action");
        feedsQueryProjectionMap.put("entry_rule_column", "entry_rule.column AS entry_rule_column");
        feedsQueryProjectionMap.put("entry_rule_mask", "entry_rule.mask AS entry_rule_mask");

        feedsQueryBuilder.setProjectionMap(feedsQueryProjectionMap);
        // LEFT OUTER JOIN keeps feeds without rules as one row whose rule columns are NULL. A feed
        // with several rules gives one row per rule.
        feedsQueryBuilder.setTables("feed LEFT OUTER JOIN entry_rule ON feed._id = entry_rule.feed_id LEFT JOIN category ON feed.category_id = category._id");
        String feedsQuery = feedsQueryBuilder.buildQuery(QUERY_PROJECTION, null, null, null, null, null);

        // global rules
        SQLiteQueryBuilder globalEntryRulesQueryBuilder = new SQLiteQueryBuilder();

        Map<String, String> globalEntryRulesQueryProjectionMap = new HashMap<>();
        // Global rule rows carry -42 as feed_id and NULL for every feed column. The loop below
        // starts with feedId set to the same -42, so these rows add rules to globalEntryRules
        // without opening a feed.
        globalEntryRulesQueryProjectionMap.put("feed_id", "-42 AS feed_id");
        globalEntryRulesQueryProjectionMap.put("feed_title", "NULL AS feed_title");
        globalEntryRulesQueryProjectionMap.put("feed_xml_title", "NULL AS feed_xml_title");
        globalEntryRulesQueryProjectionMap.put("feed_url", "NULL AS feed_url");
        globalEntryRulesQueryProjectionMap.put("feed_link", "NULL AS feed_link");
        globalEntryRulesQueryProjectionMap.put("feed_category_name", "NULL AS feed_category_name");
        globalEntryRulesQueryProjectionMap.put("feed_update_mode", "NULL AS feed_update_mode");
        globalEntryRulesQueryProjectionMap.put("feed_color", "NULL AS feed_color");
        globalEntryRulesQueryProjectionMap.put("entry_rule_action", "entry_rule.action AS entry_rule_action");
        globalEntryRulesQueryProjectionMap.put("entry_rule_column", "entry_rule.column AS entry_rule_column");
        globalEntryRulesQueryProjectionMap.put("entry_rule_mask", "entry_rule.mask AS entry_rule_mask");

        globalEntryRulesQueryBuilder.setProjectionMap(globalEntryRulesQueryProjectionMap);
        globalEntryRulesQueryBuilder.setTables("entry_rule");
        String globalEntryRulesQuery = globalEntryRulesQueryBuilder.buildQuery(QUERY_PROJECTION, "feed_id IS NULL", null, null, null, null);

        // result query
        String query = feedsQuery + " UNION ALL " + globalEntryRulesQuery + " ORDER BY feed_category_name, feed_title, feed_id";

        // execute query
        SQLiteDatabase database = databaseOpenHelper.getReadableDatabase();
        Cursor cursor = database.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long feedId = -42;
                // This placeholder Feed is never added to opml.feeds; it only routes the leading
                // global rule rows into opml.globalEntryRules, which stays an empty list when
                // there are none.
                Opml.Feed currentFeed = opml.new Feed();
                currentFeed.entryRules = opml.globalEntryRules = new ArrayList<>();
                do {
                    long _feedId = cursor.getLong(0);
                    // A change of feed_id starts a new Feed from the row's feed columns, and later
                    // rows of the same feed only add rules. For example, ids -42, -42, 7, 7, 9
                    // give two global rules, feed 7 built from two rows, and feed 9 from one.
                    if (_feedId != feedId) {
                        feedId = _feedId;
                        currentFeed = opml.new Feed();
                        currentFeed.entryRules = new ArrayList<>();
                        currentFeed.title = cursor.getString(1);
                        currentFeed.xmlTitle = cursor.getString(2);
                        currentFeed.xmlUrl = cursor.getString(3);
                        currentFeed.htmlUrl = cursor.getString(4);
                        currentFeed.category = cursor.getString(5);
                        currentFeed.updateMode = cursor.getString(6);
                        currentFeed.color = cursor.getInt(7);
                        opml.feeds.add(currentFeed);
                    }
                    // A NULL action marks the rule-less row that the outer join produces for a
                    // feed without rules.
                    if (!cursor.isNull(8)) {
                        Opml.EntryRule entryRule = opml.new EntryRule();
                        entryRule.action = cursor.getString(8);
                        entryRule.column = cursor.getString(9);
                        entryRule.mask = cursor.getString(10);
                        currentFeed.entryRules.add(entryRule);
                    }
                } while (cursor.moveToNext());
            }
            cursor.close();
        }

        // Stored under the caller-chosen key arg, the same key that store_opml reads from extras.
        result.putParcelable(arg, opml);
        return result;
    }

    /**
     * Imports the selected feeds of an Opml. Each feed gets its titles, URLs and update mode, an
     * update_time of 0, and a category id found or created by name, and is inserted into feeds
     * through the content resolver. The category lookups and inserts run inside one database
     * transaction.
     */
    private void storeOpml(Opml opml) {
        SQLiteDatabase database = databaseOpenHelper.getWritableDatabase();

        try {
            database.beginTransaction();

            String[] categoryColumns = new String[]{"_id"};
            String[] categorySelectionArgs = new String[1];
            Map<String, Long> categoryIds = new HashMap<>();

            for (Opml.Feed feed : opml.feeds) {
                if (!feed.selected) {
                    continue;
                }

                ContentValues feedValues = new ContentValues();
                feedValues.put("xml_title", feed.xmlTitle);
                // user_title is stored only when the title differs from the feed's own title;
                // otherwise coalesce(user_title, xml_title) in the queries falls back to the
                // feed's title.
                if (!feed.title.equals(feed.xmlTitle)) {
                    feedValues.put("user_title", feed.title);
                }
                feedValues.put("url", feed.xmlUrl);
                feedValues.put("link", feed.htmlUrl);

                if (feed.updateMode != null) {
                    feedValues.put("update_mode", feed.updateMode);
                }

                // 0 is earlier than any current time, so the feed matches the feeds/scheduled
                // condition update_time < now at once.
                feedValues.put("update_time", 0);

                String categoryName = feed.category;
                if (categoryName != null) {
                    // categoryIds caches ids by name for this import, so each name is looked up or
                    // created once. categorySelectionArgs is reused for every lookup.
                    Long categoryId = categoryIds.get(categoryName);
                    if (categoryId == null) {
                        categorySelectionArgs[0] = categoryName;
                        Cursor categoryCursor = database.query("category", categoryColumns, "name = ?", categorySelectionArgs, null, null, null);
                        if (categoryCursor.moveToFirst()) {
                            categoryId = categoryCursor.getLong(0);
                        }
                        categoryCursor.close();

                        if (categoryId == null) {
                            ContentValues categoryValues = new ContentValues();
                            categoryValues.put("name", categoryName);
                            // A category is created on demand when none has this name, and the new
                            // id is cached just like a found one.
                            categoryId = database.insert("category", null, categoryValues);
                        }

                        categoryIds.put(categoryName, categoryId);
                    }
                    feedValues.put("category_id", categoryId);
                }

                // Goes through the resolver rather than the database, so this provider's insert
                // and insertFeed run for each feed, with their backup start and feed notification.
                contentResolver.insert(Uris.FEEDS_CONTENT_URI, feedValues);
            }

            // Reached only when every feed in the list was processed. If an exception skips it,
            // endTransaction rolls back the writes made in this transaction.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
        }
    }

    static {
        // The switches use these codes as bare numbers, each followed by its path in a comment. #
        // matches only a numeric segment, so feeds/scheduled and feeds/defaults never match as
        // feeds/#.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI("com.lorletra.aggregator.storage", "feeds", 1);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "feeds/scheduled", 9);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "feeds/defaults", 10);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "feeds/#", 2);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "feeds/#/rules", 6);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "feeds/#/updates", 7);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "rules", 8);

        uriMatcher.addURI("com.lorletra.aggregator.storage", "entries", 3);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "entries/visible", 4);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "entries/#", 5);

        uriMatcher.addURI("com.lorletra.aggregator.storage", "categories", 11);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "categories/#", 12);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "categories/#/entries/visible", 14);
        uriMatcher.addURI("com.lorletra.aggregator.storage", "categories/#/feeds", 13);

        // Keys are the column names callers may request; values are the SQL emitted, aliased where
        // a table prefix or an expression would otherwise change the cursor's column name.
        feedProjectionMap = new HashMap<>();
        feedProjectionMap.put("_id", "feed._id AS _id");
        feedProjectionMap.put("xml_title", "xml_title");
        feedProjectionMap.put("user_title", "user_title");
        feedProjectionMap.put("title", "coalesce(user_title, xml_title) AS title");
        feedProjectionMap.put("url", "url");
        feedProjectionMap.put("xml_language", "xml_language");
        feedProjectionMap.put("user_language", "user_language");
        feedProjectionMap.put("language", "coalesce(user_language, xml_language) AS language");
        feedProjectionMap.put("link", "link");
        feedProjectionMap.put("favicon_url", "favicon_url");
        feedProjectionMap.put("favicon_content", "favicon_content");
        feedProjectionMap.put("category_id", "feed.category_id AS category_id");
        feedProjectionMap.put("category_name", "category.name AS category_name");
        feedProjectionMap.put("update_mode", "update_mode");
        feedProjectionMap.put("update_retry", "update_retry");
        feedProjectionMap.put("update_time", "update_time");
        feedProjectionMap.put("sort_order", "sort_order");
        feedProjectionMap.put("default_show_read_entries", "default_show_read_entries");
        // Counts the feed's visible unread entries, using the same visibility and read_ts rules as
        // the entries queries.
        feedProjectionMap.put("unread_entries", "(SELECT count(1) FROM entry WHERE entry.feed_id = feed._id AND (entry.included IS NOT NULL OR entry.excluded IS NULL) AND entry.read_ts <= 0)");
        // The ? here is bound from selectionArgs. Because the select list comes before WHERE, its
        // argument must come first, ahead of any the selection uses. The value is cast to an
        // integer and compared with inserted_ts in milliseconds.
        feedProjectionMap.put("unread_entries_since_last_check", "(SELECT count(1) FROM entry WHERE entry.feed_id = feed._id AND (entry.included IS NOT NULL OR entry.excluded IS NULL) AND entry.read_ts <= 0 AND entry.inserted_ts > CAST(? AS INTEGER))");
        feedProjectionMap.put("color", "color");
        // Counts the feed's own rules together with the global rules, whose feed_id is NULL.
        feedProjectionMap.put("entry_rule_count", "(SELECT count(1) FROM entry_rule WHERE entry_rule.feed_id = feed._id OR entry_rule.feed_id IS NULL)");
        feedProjectionMap.put("show_original", "show_original");
        feedProjectionMap.put("http_etag", "http_etag");
        feedProjectionMap.put("http_last_modified", "http_last_modified");
        feedProjectionMap.put("entry_count_limit", "entry_count_limit");

        entryProjectionMap = new HashMap<>();
        entryProjectionMap.put("_id", "entry._id AS _id");
        entryProjectionMap.put("feed_id", "entry.feed_id AS feed_id");
        entryProjectionMap.put("title", "entry.title AS title");
        entryProjectionMap.put("link", "entry.link AS link");
        entryProjectionMap.put("content", "entry.content AS content");
        entryProjectionMap.put("author", "entry.author AS author");
        entryProjectionMap.put("published_ts", "coalesce(entry.published_ts, entry.inserted_ts) AS published_ts");
        // The local calendar day of the published or inserted time, as an eight-digit
        // year-month-day integer. Dividing by 1000 turns milliseconds into the seconds that
        // strftime expects with unixepoch.
        entryProjectionMap.put("published_date", "CAST(strftime('%Y%m%d', coalesce(entry.published_ts, entry.inserted_ts) / 1000, 'unixepoch', 'localtime') AS INTEGER) AS published_date");
        entryProjectionMap.put("read_ts", "entry.read_ts AS read_ts");
        entryProjectionMap.put("excluded", "entry.excluded AS excluded");
        entryProjectionMap.put("included", "entry.included AS included");
        entryProjectionMap.put("feed_title", "coalesce(feed.user_title, feed.xml_title) AS feed_title");
        entryProjectionMap.put("feed_language", "coalesce(feed.user_language, feed.xml_language) AS feed_language");
        entryProjectionMap.put("feed_color", "feed.color AS feed_color");
        entryProjectionMap.put("feed_show_original", "feed.show_original AS feed_show_original");
        entryProjectionMap.put("feed_favicon_url", "feed.favicon_url AS feed_favicon_url");
        entryProjectionMap.put("feed_category_name", "category.name AS feed_category_name");

        entryRuleProjectionMap = new HashMap<>();
        entryRuleProjectionMap.put("_id", "entry_rule._id");
        entryRuleProjectionMap.put("feed_id", "entry_rule.feed_id");
        entryRuleProjectionMap.put("action", "entry_rule.action");
        entryRuleProjectionMap.put("column", "entry_rule.column");
        entryRuleProjectionMap.put("mask", "entry_rule.mask");
        // Adds the counts from the two subqueries of queryEntryRules. Rules with no matching
        // entries get NULL there, which becomes 0 here.
        entryRuleProjectionMap.put("match_count", "coalesce(excluded_entries.count, 0) + coalesce(included_entries.count, 0)");
    }

}
