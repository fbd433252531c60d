/*
 * Builds the whole SQLite schema as its single version: categories, feeds, a one-row table of feed
 * defaults, entries, entry rules and update history. Triggers keep dependent rows in step.
 * Deleting a feed removes its entries, rules and history. Inserting an entry, or inserting or
 * deleting a rule, recomputes the excluded and included columns of the entries it affects.
 * matchingRule builds a correlated subquery, and applyRules wraps two of them in the UPDATE that
 * those triggers embed.
 */
package com.lorletra.aggregator.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Creates the schema that DatabaseContentProvider queries. Entry rules are applied by triggers:
 * an entry's excluded and included columns hold the _id of a matching rule of that action, of its
 * feed or of all feeds, or NULL.
 */
public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "aggregator.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * The first rule with this action that matches the entry being updated.
     */
    private static String matchingRule(String action) {
        // The subquery names entry columns without a FROM entry of its own, so it works only
        // inside an UPDATE of entry, where each updated row supplies them. The CASE picks the
        // column named by the rule and compares it with SQL LIKE, so a mask uses % and _
        // wildcards. An unknown column name yields NULL, which never matches. ORDER BY _id picks
        // the oldest matching rule, and no match gives NULL.
        return "(SELECT entry_rule._id FROM entry_rule WHERE entry_rule.action = '" + action + "'"
                + " AND (entry_rule.feed_id IS NULL OR entry_rule.feed_id = entry.feed_id)"
                + " AND (CASE entry_rule.column WHEN 'title' THEN entry.title WHEN 'link' THEN entry.link"
                + " WHEN 'content' THEN entry.content WHEN 'author' THEN entry.author END) LIKE entry_rule.mask"
                + " ORDER BY entry_rule._id LIMIT 1)";
    }

    private static String applyRules(String where) {
        // Both columns are recomputed together, so after a rule is deleted each affected entry
        // falls back to the next matching rule or to NULL.
        return "UPDATE entry SET excluded = " + matchingRule("exclude") + ", included = " + matchingRule("include") + " WHERE " + where + ";";
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE category (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT NOT NULL UNIQUE)");
        database.execSQL("CREATE TABLE feed (_id INTEGER PRIMARY KEY AUTOINCREMENT, url TEXT NOT NULL,"
                + " xml_title TEXT, user_title TEXT, xml_language TEXT, user_language TEXT, link TEXT,"
                + " favicon_url TEXT, favicon_content BLOB, category_id INTEGER,"
                + " update_mode TEXT NOT NULL DEFAULT 'DEFAULT', update_retry INTEGER NOT NULL DEFAULT 0, update_time INTEGER,"
                + " sort_order INTEGER, color INTEGER, show_original INTEGER, http_etag TEXT, http_last_modified TEXT,"
                + " entry_count_limit INTEGER NOT NULL DEFAULT 0)");
        // The table has no key. The insert below gives it its only row, so
        // default_show_read_entries starts at 0 and default_entry_count_limit at 100.
        database.execSQL("CREATE TABLE feed_defaults (default_show_read_entries INTEGER NOT NULL DEFAULT 0,"
                + " default_entry_count_limit INTEGER NOT NULL DEFAULT 100)");
        database.execSQL("INSERT INTO feed_defaults DEFAULT VALUES");
        // UNIQUE (feed_id, uid) lets the same uid appear in different feeds, but only once within
        // a feed.
        database.execSQL("CREATE TABLE entry (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER NOT NULL, uid TEXT NOT NULL,"
                + " title TEXT, link TEXT, content TEXT, author TEXT, published TEXT, published_ts INTEGER, inserted_ts INTEGER,"
                + " read_ts INTEGER NOT NULL DEFAULT 0, excluded INTEGER, included INTEGER, UNIQUE (feed_id, uid))");
        database.execSQL("CREATE TABLE entry_rule (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER,"
                + " action TEXT NOT NULL, column TEXT NOT NULL, mask TEXT NOT NULL)");
        database.execSQL("CREATE TABLE feed_update_history (_id INTEGER PRIMARY KEY AUTOINCREMENT, feed_id INTEGER NOT NULL,"
                + " start_time INTEGER, finish_time INTEGER, total_entries INTEGER, new_entries INTEGER, failed INTEGER,"
                + " fail_message TEXT, http_response_code INTEGER, http_response_message TEXT)");

        database.execSQL("CREATE TRIGGER feed_delete AFTER DELETE ON feed BEGIN"
                + " DELETE FROM entry WHERE feed_id = OLD._id;"
                + " DELETE FROM entry_rule WHERE feed_id = OLD._id;"
                + " DELETE FROM feed_update_history WHERE feed_id = OLD._id; END");
        database.execSQL("CREATE TRIGGER entry_insert AFTER INSERT ON entry BEGIN "
                + applyRules("_id = NEW._id") + " END");
        // A rule with a NULL feed_id applies to all feeds, so its insert re-evaluates every entry.
        // A rule of one feed re-evaluates only that feed's entries. Deletion uses the same test on
        // OLD.
        database.execSQL("CREATE TRIGGER entry_rule_insert AFTER INSERT ON entry_rule BEGIN "
                + applyRules("NEW.feed_id IS NULL OR feed_id = NEW.feed_id") + " END");
        database.execSQL("CREATE TRIGGER entry_rule_delete AFTER DELETE ON entry_rule BEGIN "
                + applyRules("OLD.feed_id IS NULL OR feed_id = OLD.feed_id") + " END");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // there is only the first version
    }

}
