/*
 * Feeds a RecyclerView from an entry cursor by giving each entry a header position and a row
 * position, so date headers need no separate index. The cursor set by setCursor is shared state:
 * getItem moves it, and onBindViewHolder reads the moved cursor. For a header it also looks at the
 * previous entry and then steps back. Row selection lives in an id-keyed map that is kept when the
 * cursor is replaced, and each change rebinds every row. Clicks on a row or on its icon go to the
 * EntryClickListener with the holder's adapter position and the entry id.
 */
package com.lorletra.aggregator.ui;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.ContextCompat;
import android.support.v4.util.LongSparseArray;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorletra.aggregator.R;

/**
 * Lists the entries of a cursor with ENTRY_PROJECTION. Each entry takes two positions: 2k is the
 * date header of entry k, shown only where its published_date differs from entry k-1's, and 2k+1
 * is its row.
 */
public class EntryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Column order matters because bind and onBindViewHolder read by index: 0 is _id, 2
     * published_ts, 3 published_date, 4 read_ts, 6 feed_title, 7 author and 8 feed_color; the
     * other columns are not read here.
     */
    public static final String[] ENTRY_PROJECTION = {
            "_id",
            "title",
            "published_ts",
            "published_date",
            "read_ts",
            "feed_id",
            "feed_title",
            "author",
            "feed_color",
            "feed_category_name",
            "feed_language",
            "feed_favicon_url",
            "link",
    };

    private static final int HEADER = 0;
    private static final int ENTRY = 1;

    private final Context context;
    private final EntryClickListener listener;
    /**
     * Selected state per entry id; setCursor does not clear it, so a selection stays with an
     * entry's id across reloads.
     */
    private final LongSparseArray<Boolean> selection = new LongSparseArray<>();
    private Cursor cursor;

    public EntryListAdapter(Context context, EntryClickListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void setCursor(Cursor cursor) {
        this.cursor = cursor;
        // Every position may change, because each header depends on the entry before it.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Two positions per entry: a cursor of 3 entries gives 6 positions, 0 to 5.
        return cursor == null ? 0 : 2 * cursor.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions are headers and odd ones are rows; position 5 is the row of entry 2.
        return position % 2 == 0 ? HEADER : ENTRY;
    }

    /**
     * The cursor moved to the entry of that position.
     */
    public Cursor getItem(int position) {
        // Integer division maps both the header 2k and the row 2k+1 to entry k. The cursor itself
        // is returned, so the caller must read it before anything else moves it.
        cursor.moveToPosition(position / 2);
        return cursor;
    }

    /**
     * The cursor moved to the entry with that id, or null when it has none.
     */
    public Cursor getItem(long id) {
        // Linear scan from the first entry; when no id matches, the cursor is left past the last
        // entry.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                if (cursor.getLong(0) == id) {
                    return cursor;
                }
            } while (cursor.moveToNext());
        }
        return null;
    }

    public LongSparseArray<Boolean> getSelection() {
        return selection;
    }

    public boolean getSelection(long id) {
        return selection.get(id, false);
    }

    public void setSelection(long id, boolean selected) {
        // An unselected id is stored as false rather than removed, so getSelection() can hold
        // false entries; getSelection(id) treats false and absent the same way.
        selection.put(id, selected);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        selection.clear();
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        if (viewType == HEADER) {
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.entry_list_header, parent, false)) {
            };
        }
        return new EntryViewHolder(inflater.inflate(R.layout.entry_list_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Cursor entry = getItem(position);
        if (holder instanceof EntryViewHolder) {
            ((EntryViewHolder) holder).bind(entry);
        } else {
            int date = entry.getInt(3);
            // The first entry always gets a header, since moveToPrevious fails there. Otherwise
            // its date is compared with the previous entry's: with published_date values 5, 5, 6,
            // the headers of entries 0 and 2 show and entry 1's hides.
            boolean dateChanged = !entry.moveToPrevious() || entry.getInt(3) != date;
            // Brings the cursor back to entry k in both cases, because a failed moveToPrevious
            // leaves it before the first entry; the header text below reads entry k's timestamp.
            entry.moveToNext();
            TextView header = (TextView) holder.itemView;
            // a RecyclerView still lays out a gone row, so a hidden header takes no height either
            ViewGroup.LayoutParams params = header.getLayoutParams();
            params.height = dateChanged ? ViewGroup.LayoutParams.WRAP_CONTENT : 0;
            header.setLayoutParams(params);
            header.setVisibility(dateChanged ? View.VISIBLE : View.GONE);
            header.setText(DateUtils.formatDateTime(context, entry.getLong(2), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_YEAR));
        }
    }

    /**
     * Holds one row's views and the id of the entry it last bound; clicks report that id rather
     * than reading the cursor, which may have moved since.
     */
    public class EntryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final TextView titleTextView;
        final TextView feedTextView;
        final TextView timeTextView;
        final View iconView;
        long id;

        EntryViewHolder(View itemView) {
            super(itemView);
            titleTextView = (TextView) itemView.findViewById(R.id.title);
            feedTextView = (TextView) itemView.findViewById(R.id.feed);
            timeTextView = (TextView) itemView.findViewById(R.id.time);
            iconView = itemView.findViewById(R.id.icon);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            // The icon has its own listeners, so its clicks reach the icon callbacks instead of
            // the row's.
            iconView.setOnClickListener(this);
            iconView.setOnLongClickListener(this);
        }

        void bind(Cursor entry) {
            id = entry.getLong(0);
            titleTextView.setText(entry.getString(1));
            String author = entry.getString(7);
            // Shows the feed title alone when author is null, otherwise the feed title and the
            // author joined by a middle dot.
            feedTextView.setText(author == null ? entry.getString(6) : entry.getString(6) + " \u00b7 " + author);
            timeTextView.setText(DateUtils.formatDateTime(context, entry.getLong(2), DateUtils.FORMAT_SHOW_TIME));
            // A null feed_color falls back to the entry_icon colour; otherwise the stored int is
            // used as the colour.
            iconView.setBackgroundColor(entry.isNull(8) ? ContextCompat.getColor(context, R.color.entry_icon) : entry.getInt(8));
            // A positive read_ts dims the row to half opacity.
            itemView.setAlpha(entry.getLong(4) > 0 ? 0.5f : 1f);
            // Set on every bind, because holders are reused for other entries.
            itemView.setActivated(getSelection(id));
        }

        @Override
        public void onClick(View view) {
            if (view == iconView) {
                // The position is the adapter position, which is odd for rows, not the cursor
                // index; it can be RecyclerView.NO_POSITION for a holder being removed.
                listener.onEntryIconClick(this, getAdapterPosition(), id);
            } else {
                listener.onEntryClick(this, getAdapterPosition(), id);
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (view == iconView) {
                return listener.onEntryIconLongClick(this, getAdapterPosition(), id);
            }
            return listener.onEntryLongClick(this, getAdapterPosition(), id);
        }
    }

    public interface EntryClickListener {

        void onEntryClick(EntryViewHolder viewHolder, int position, long id);

        boolean onEntryLongClick(EntryViewHolder viewHolder, int position, long id);

        void onEntryIconClick(EntryViewHolder viewHolder, int position, long id);

        boolean onEntryIconLongClick(EntryViewHolder viewHolder, int position, long id);
    }

}
