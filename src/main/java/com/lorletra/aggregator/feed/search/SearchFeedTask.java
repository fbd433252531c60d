/*
 * Base for asynchronous feed searches built on AsyncTask: the callback is told on the UI thread
 * that a search is starting, a subclass fills a list in the background, each found feed is checked
 * against the feeds content provider to mark it subscribed, and the list plus any error message go
 * back to the callback on the UI thread.
 */
package com.lorletra.aggregator.feed.search;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;

import com.lorletra.aggregator.content.Uris;

import java.util.ArrayList;
import java.util.List;

public abstract class SearchFeedTask extends AsyncTask<Void, Void, List<Feed>> {

    private Context context;
    private Callback callback;

    private String error;

    public SearchFeedTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    protected abstract void search(List<Feed> feeds);

    final Context getContext() {
        return context;
    }

    /**
     * Subclasses call this from search on the background thread; onPostExecute reads it
     * afterwards, and it stays null when nothing failed.
     */
    final void setError(String error) {
        this.error = error;
    }

    @Override
    protected void onPreExecute() {
        callback.onPrepare();
    }

    @Override
    protected final List<Feed> doInBackground(Void... params) {
        List<Feed> feeds = new ArrayList<>();

        search(feeds);

        // mark subscribed feeds ...
        ContentResolver contentResolver = context.getContentResolver();
        String[] projection = new String[]{"_id"};
        String selection = "url = ?";
        String[] selectionArgs = new String[1];
        // A feed counts as subscribed when some row's url equals its URL string exactly; the
        // one-element args array is reused for every query.
        for (Feed feed : feeds) {
            selectionArgs[0] = feed.getUrl();
            Cursor feedCursor = contentResolver.query(Uris.FEEDS_CONTENT_URI, projection, selection, selectionArgs, null);
            if (feedCursor != null) {
                if (feedCursor.moveToFirst()) {
                    feed.setSubscribed(true);
                }
                feedCursor.close();
            }
        }

        return feeds;
    }

    @Override
    protected void onPostExecute(List<Feed> feeds) {
        callback.onResult(feeds, error);
    }

    public interface Callback {
        void onPrepare();

        void onResult(List<Feed> feeds, String error);
    }

}
