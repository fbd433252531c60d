/*
 * Writes one read_ts value to a list of entries off the main thread: the current time when read is
 * true, -1 when false. The result is the number of rows the update changed.
 */
package com.lorletra.aggregator.ui;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.lorletra.aggregator.content.Uris;

import java.util.Collections;
import java.util.List;

/**
 * Marks entries read (read_ts = now) or keeps them unread (read_ts = -1).
 */
public class SetEntriesFlagReadTask extends AsyncTask<Object, Void, Integer> {

    private final Context context;

    public SetEntriesFlagReadTask(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Typed entry point; doInBackground expects exactly this pair, the id list first and the
     * Boolean second.
     */
    public void execute(List<Long> entryIds, boolean read) {
        super.execute(entryIds, read);
    }

    @Override
    protected Integer doInBackground(Object... params) {
        List<?> entryIds = (List<?>) params[0];
        boolean read = (Boolean) params[1];

        ContentValues values = new ContentValues(1);
        values.put("read_ts", read ? System.currentTimeMillis() : -1);

        String[] selectionArgs = new String[entryIds.size()];
        for (int i = 0; i < selectionArgs.length; i++) {
            selectionArgs[i] = String.valueOf(entryIds.get(i));
        }

        // One placeholder per id keeps the ids as bound arguments: ids 3 and 8 give "_id IN (?,
        // ?)" with arguments "3" and "8".
        return context.getContentResolver().update(Uris.ENTRIES_URI, values, "_id IN (" + TextUtils.join(", ", Collections.nCopies(selectionArgs.length, "?")) + ")", selectionArgs);
    }

}
