/*
 * Finds the feeds a URL offers and subscribes to the one tapped. The search button runs
 * URLFeedSearchTask with the trimmed URL and this activity as callback: onPrepare clears the list
 * and shows progress, and onResult lists the feeds and shows an error or a no-feed message.
 * Tapping a feed not yet subscribed runs SubscribeTask, which inserts the feed, starts
 * FeedUpdaterService with the new feed's URI, then flags the feed subscribed and refreshes the
 * list. The adapter's Feed objects carry the subscribed state that the rows display.
 */
package com.lorletra.aggregator.ui;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Uris;
import com.lorletra.aggregator.feed.search.Feed;
import com.lorletra.aggregator.feed.search.SearchFeedTask;
import com.lorletra.aggregator.feed.search.URLFeedSearchTask;
import com.lorletra.aggregator.service.FeedUpdaterService;

import java.util.List;

/**
 * Finds the feeds of a URL and subscribes to the one chosen.
 */
public class SubscribeActivity extends AppCompatActivity implements SearchFeedTask.Callback, AdapterView.OnItemClickListener {

    private EditText urlEditText;
    private View progressView;
    private TextView errorTextView;
    private ArrayAdapter<Feed> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.subscribe);

        urlEditText = (EditText) findViewById(R.id.url);
        progressView = findViewById(R.id.progress);
        errorTextView = (TextView) findViewById(R.id.error);

        adapter = new ArrayAdapter<Feed>(this, R.layout.subscribe_item, R.id.name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates subscribe_item and recycles convertView; all three text
                // fields are then set, so a reused row never keeps another feed's text.
                View view = super.getView(position, convertView, parent);
                Feed feed = getItem(position);
                ((TextView) view.findViewById(R.id.name)).setText(feed.getName());
                ((TextView) view.findViewById(R.id.url)).setText(feed.getUrl());
                ((TextView) view.findViewById(R.id.subscribed)).setText(feed.isSubscribed() ? R.string.subscribe__subscribed : R.string.subscribe__not_subscribed);
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Passing this activity as the callback routes the search's onPrepare and onResult
                // to the methods below.
                new URLFeedSearchTask(SubscribeActivity.this, urlEditText.getText().toString().trim(), SubscribeActivity.this).execute();
            }
        });
    }

    @Override
    public void onPrepare() {
        // Clearing first keeps results of two searches from mixing, and an old error is hidden
        // while the progress shows.
        adapter.clear();
        errorTextView.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onResult(List<Feed> feeds, String error) {
        progressView.setVisibility(View.GONE);
        // Feeds found are listed even when an error is also reported, so feeds must not be null.
        // An error text takes precedence over the generic no-feed message.
        adapter.addAll(feeds);
        if (error != null || feeds.isEmpty()) {
            errorTextView.setText(error != null ? error : getString(R.string.subscribe__no_feed));
            errorTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Feed feed = adapter.getItem(position);
        // A tap on a feed already subscribed does nothing.
        if (!feed.isSubscribed()) {
            new SubscribeTask(getApplicationContext(), adapter).execute(feed);
        }
    }

    /**
     * Inserts the feed, starts its first update and marks it subscribed.
     */
    private static class SubscribeTask extends AsyncTask<Feed, Void, Uri> {

        private final Context context;
        private final ArrayAdapter<Feed> adapter;
        /**
         * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in that order
         * for one execute.
         */
        private Feed feed;

        SubscribeTask(Context context, ArrayAdapter<Feed> adapter) {
            this.context = context;
            this.adapter = adapter;
        }

        @Override
        protected Uri doInBackground(Feed... feeds) {
            feed = feeds[0];
            ContentValues values = new ContentValues();
            values.put("url", feed.getUrl());
            values.put("xml_title", feed.getName());
            values.put("link", feed.getLink());
            return context.getContentResolver().insert(Uris.FEEDS_CONTENT_URI, values);
        }

        @Override
        protected void onPostExecute(Uri feedUri) {
            // A null URI means no row was added: the feed stays unsubscribed, no update starts,
            // and it can be tapped again.
            if (feedUri != null) {
                context.startService(new Intent(context, FeedUpdaterService.class).setData(feedUri));
                // The flag is changed on the shared Feed object, so notifyDataSetChanged redraws
                // its row with the subscribed label.
                feed.setSubscribed(true);
                adapter.notifyDataSetChanged();
            }
        }
    }

}
