/*
 * Loads the feed at the intent's data uri into the form through LoadFeedTask. A button click hands
 * the form to ChangeFeedTask and finishes the activity at once. Save sends the title, the update
 * mode and the category name; unsubscribe sends null values, which the task treats as a delete.
 * ChangeFeedTask turns the category name into an id, inserting a category when none matches,
 * before updating the feed.
 */
package com.lorletra.aggregator.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Uris;

import java.util.Arrays;

/**
 * Edits the title, the category and the update mode of the feed of the intent's data, or
 * unsubscribes from it.
 */
public class FeedPreferencesActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Read by index in LoadFeedTask: 0 user title, 1 the feed's own title, 2 category name, 3
     * update mode.
     */
    private static final String[] FEED_PROJECTION = {"user_title", "xml_title", "category_name", "update_mode"};

    private EditText titleEditText;
    private EditText categoryEditText;
    private Spinner updateModeSpinner;
    private String[] updateModes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feed_preferences);

        titleEditText = (EditText) findViewById(R.id.title);
        categoryEditText = (EditText) findViewById(R.id.category);
        updateModeSpinner = (Spinner) findViewById(R.id.update_mode);
        // Stored update_mode values, matched to the spinner's entries by position.
        updateModes = getResources().getStringArray(R.array.update_mode_values);
        findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.unsubscribe).setOnClickListener(this);

        new LoadFeedTask().execute(getIntent().getData());
    }

    @Override
    public void onClick(View view) {
        // Values and category stay null for the unsubscribe button, which makes ChangeFeedTask
        // delete the feed.
        ContentValues values = null;
        String category = null;
        if (view.getId() == R.id.save) {
            values = new ContentValues();
            String title = titleEditText.getText().toString().trim();
            // A blank title is saved as null, so the feed falls back to xml_title, which the form
            // shows as the hint.
            values.put("user_title", title.isEmpty() ? null : title);
            values.put("update_mode", updateModes[updateModeSpinner.getSelectedItemPosition()]);
            category = categoryEditText.getText().toString().trim();
        }
        // The task keeps the content resolver rather than the activity, so it can run after
        // finish().
        new ChangeFeedTask(getContentResolver(), values, category).execute(getIntent().getData());
        finish();
    }

    /**
     * Saves the values and the category, by name (empty for none, a new name creates it), or
     * deletes the feed when the values are null.
     */
    private static class ChangeFeedTask extends AsyncTask<Uri, Void, Void> {

        private final ContentResolver resolver;
        private final ContentValues values;
        private final String category;

        ChangeFeedTask(ContentResolver resolver, ContentValues values, String category) {
            this.resolver = resolver;
            this.values = values;
            this.category = category;
        }

        @Override
        protected Void doInBackground(Uri... uris) {
            if (values == null) {
                resolver.delete(uris[0], null, null);
                return null;
            }

            Long categoryId = null;
            // An empty name leaves categoryId null, which removes the feed from its category.
            if (!category.isEmpty()) {
                // Looked up by exact name; if several rows match, the first one wins.
                Cursor cursor = resolver.query(Uris.CATEGORIES_URI, new String[]{"_id"}, "name = ?", new String[]{category}, null);
                if (cursor.moveToFirst()) {
                    categoryId = cursor.getLong(0);
                }
                cursor.close();
                if (categoryId == null) {
                    ContentValues categoryValues = new ContentValues();
                    categoryValues.put("name", category);
                    // When nothing matches, the category is created and its id is parsed from the
                    // returned uri.
                    categoryId = ContentUris.parseId(resolver.insert(Uris.CATEGORIES_URI, categoryValues));
                }
            }
            // Put even when null, so the update also clears a previous category.
            values.put("category_id", categoryId);
            resolver.update(uris[0], values, null, null);
            return null;
        }
    }

    private class LoadFeedTask extends AsyncTask<Uri, Void, Cursor> {

        @Override
        protected Cursor doInBackground(Uri... uris) {
            return getContentResolver().query(uris[0], FEED_PROJECTION, null, null, null);
        }

        @Override
        protected void onPostExecute(Cursor feed) {
            // When no row is found, the form stays blank.
            if (feed.moveToFirst()) {
                titleEditText.setText(feed.getString(0));
                titleEditText.setHint(feed.getString(1));
                categoryEditText.setText(feed.getString(2));
                // An unknown or null mode gives indexOf -1, which Math.max turns into the first
                // spinner entry.
                updateModeSpinner.setSelection(Math.max(0, Arrays.asList(updateModes).indexOf(feed.getString(3))));
            }
            feed.close();
        }
    }

}
