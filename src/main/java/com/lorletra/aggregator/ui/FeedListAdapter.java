/*
 * Turns the feed cursor into a flat list of drawer rows and draws them. buildItems rebuilds items
 * from scratch whenever the cursor or the collapsed_categories preference changes, walking the
 * rows once. It opens a category row each time the category id changes and adds each feed's unread
 * count to the All entries row and to its category. Collapsed categories are matched by name;
 * their feeds still count but get no rows. getView only reads items, choosing weight, colour and
 * indent from each item's type.
 */
package com.lorletra.aggregator.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorletra.aggregator.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The feed drawer's rows, built from FeedListFragment's FEED_PROJECTION cursor, whose rows come
 * grouped by category: "All entries" with the total unread count, each category with its unread
 * sum and, unless collapsed, its feeds, then the feeds without category.
 */
public class FeedListAdapter extends BaseAdapter implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The alert variants mark a feed whose alert column is positive, or a category with at least
     * one such feed.
     */
    public enum Type {
        ALL_ENTRIES_ITEM,
        CATEGORY_ITEM,
        CATEGORY_ITEM_ALERT,
        CATEGORY_FEED_ITEM,
        CATEGORY_FEED_ITEM_ALERT,
        FEED_ITEM,
        FEED_ITEM_ALERT,
    }

    public abstract static class Item {
        public String name;
        int unreadCount;
        boolean alert;

        public abstract Type getType();
    }

    public static class CategoryItem extends Item {
        public long id;

        @Override
        public Type getType() {
            return alert ? Type.CATEGORY_ITEM_ALERT : Type.CATEGORY_ITEM;
        }
    }

    static class FeedItem extends Item {
        long id;
        boolean inCategory;

        @Override
        public Type getType() {
            return inCategory ? (alert ? Type.CATEGORY_FEED_ITEM_ALERT : Type.CATEGORY_FEED_ITEM) : (alert ? Type.FEED_ITEM_ALERT : Type.FEED_ITEM);
        }
    }

    static class AllEntriesItem extends Item {
        @Override
        public Type getType() {
            return Type.ALL_ENTRIES_ITEM;
        }
    }

    public static class ViewHolder {
        public TextView nameTextView;
        TextView countTextView;
    }

    private final Context context;
    private Cursor cursor;
    /**
     * Names of categories whose feeds are hidden; this class fills it only in
     * onSharedPreferenceChanged.
     */
    private Set<String> collapsedCategories = new HashSet<>();
    private final List<Item> items = new ArrayList<>();

    public FeedListAdapter(Context context) {
        this.context = context;
        buildItems();
    }

    public void changeCursor(Cursor cursor) {
        this.cursor = cursor;
        buildItems();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
        if ("collapsed_categories".equals(key)) {
            String value = preferences.getString(key, null);
            // A removed preference gives an empty set; otherwise the value is read as a
            // comma-separated list of category names.
            collapsedCategories = value == null ? new HashSet<String>() : new HashSet<>(Arrays.asList(value.split(",")));
            buildItems();
        }
    }

    private void buildItems() {
        items.clear();
        // The All entries row always comes first, even without a cursor, so getCount is at least
        // 1.
        AllEntriesItem allEntries = new AllEntriesItem();
        allEntries.name = context.getString(R.string.feed_list__all_entries);
        items.add(allEntries);

        CategoryItem category = null;
        // Cursor columns read by index: 0 feed id, 1 name, 2 unread count, 4 category id (null for
        // none), 5 category name, 6 alert flag.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                FeedItem feed = new FeedItem();
                feed.id = cursor.getLong(0);
                feed.name = cursor.getString(1);
                feed.unreadCount = cursor.getInt(2);
                feed.alert = cursor.getInt(6) > 0;
                feed.inCategory = !cursor.isNull(4);
                allEntries.unreadCount += feed.unreadCount;

                if (feed.inCategory) {
                    // A category row is opened when the category id differs from the last category
                    // seen. With category ids 3, 3, 5 the list becomes All entries, category 3,
                    // feed, feed, category 5, feed; this depends on the cursor keeping each
                    // category's rows together.
                    if (category == null || category.id != cursor.getLong(4)) {
                        category = new CategoryItem();
                        category.id = cursor.getLong(4);
                        category.name = cursor.getString(5);
                        items.add(category);
                    }
                    // Count and alert are added before the collapse check, so a collapsed category
                    // still shows its feeds' unread total and alert colour.
                    category.unreadCount += feed.unreadCount;
                    category.alert |= feed.alert;
                    if (collapsedCategories.contains(category.name)) {
                        // Skips only the feed row; the loop condition still advances the cursor.
                        continue;
                    }
                }
                items.add(feed);
            } while (cursor.moveToNext());
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Item getItem(int position) {
        return items.get(position);
    }

    /**
     * A feed row's id is the feed's _id; a category's is its _id too, and "All entries" has -1.
     */
    @Override
    public long getItemId(int position) {
        Item item = items.get(position);
        // Any item that is neither a feed nor a category yields -1, which here is only the All
        // entries row.
        return item instanceof FeedItem ? ((FeedItem) item).id : item instanceof CategoryItem ? ((CategoryItem) item).id : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Rows are recycled through the tag holder, and every bind resets text, typeface, colour,
        // padding and count, so nothing carries over from a previous row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.feed_list_item, parent, false);
            holder = new ViewHolder();
            holder.nameTextView = (TextView) convertView.findViewById(R.id.name);
            holder.countTextView = (TextView) convertView.findViewById(R.id.count);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Item item = items.get(position);
        Type type = item.getType();
        holder.nameTextView.setText(item.name);
        holder.nameTextView.setTypeface(null, item instanceof FeedItem ? Typeface.NORMAL : Typeface.BOLD);
        holder.nameTextView.setTextColor(ContextCompat.getColor(context, item.alert ? R.color.alert : R.color.text));
        // Only feeds inside a category get the larger indent; all other rows use the plain
        // padding.
        int indent = context.getResources().getDimensionPixelSize(type == Type.CATEGORY_FEED_ITEM || type == Type.CATEGORY_FEED_ITEM_ALERT ? R.dimen.feed_list_indent : R.dimen.feed_list_padding);
        convertView.setPadding(indent, convertView.getPaddingTop(), convertView.getPaddingRight(), convertView.getPaddingBottom());
        // Zero unread shows no count; Locale.ENGLISH keeps ASCII digits whatever the device
        // locale.
        holder.countTextView.setText(item.unreadCount > 0 ? String.format(Locale.ENGLISH, "%d", item.unreadCount) : "");
        return convertView;
    }

}
