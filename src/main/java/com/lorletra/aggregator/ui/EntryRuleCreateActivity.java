/*
 * Lets the user build an entry rule from one entry. onCreate starts LoadEntryTask, which fills
 * feedId and values from the entry; only after that does the spinner listener replace the mask
 * with the chosen column's value. save checks the mask, builds the rule's ContentValues and passes
 * them to InsertRuleTask, which inserts on the application context after the activity has
 * finished.
 */
package com.lorletra.aggregator.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Uris;

/**
 * Offers a rule built from one entry (extras entry_rule_action and entry_id): a column, a LIKE
 * mask that starts as the entry's value of it, and the entry's feed or all feeds.
 */
public class EntryRuleCreateActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    /**
     * Spinner positions index this array and values, so its order must match the spinner's
     * entries.
     */
    private static final String[] COLUMNS = {"title", "author", "link", "content"};
    /**
     * Column i of COLUMNS is read from index i+1 here, because index 0 is the feed id.
     */
    private static final String[] ENTRY_PROJECTION = {"feed_id", "title", "author", "link", "content"};

    private Spinner columnSpinner;
    private EditText maskEditText;
    private CheckBox allFeedsCheckBox;

    private long feedId;
    /**
     * The loaded entry's value for each column of COLUMNS; every slot is null until the load
     * finishes.
     */
    private final String[] values = new String[COLUMNS.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.entry_rule_create);

        columnSpinner = (Spinner) findViewById(R.id.column);
        maskEditText = (EditText) findViewById(R.id.mask);
        allFeedsCheckBox = (CheckBox) findViewById(R.id.all_feeds);

        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save();
            }
        });

        // A missing extra makes the query use entry id -1.
        new LoadEntryTask().execute(getIntent().getLongExtra("entry_id", -1));
    }

    private class LoadEntryTask extends AsyncTask<Long, Void, Cursor> {
        @Override
        protected Cursor doInBackground(Long... ids) {
            return getContentResolver().query(Uris.createEntryUri(ids[0]), ENTRY_PROJECTION, null, null, null);
        }

        @Override
        protected void onPostExecute(Cursor entry) {
            // When no entry is found, the fields stay empty and no listener is set, so changing
            // the column does not change the mask.
            if (entry.moveToFirst()) {
                feedId = entry.getLong(0);
                for (int i = 0; i < COLUMNS.length; i++) {
                    values[i] = entry.getString(i + 1);
                }
                maskEditText.setText(values[columnSpinner.getSelectedItemPosition()]);
                // The listener is attached only after values is filled, so a selection callback
                // never copies a not-yet-loaded null into the mask.
                columnSpinner.setOnItemSelectedListener(EntryRuleCreateActivity.this);
            }
            entry.close();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        maskEditText.setText(values[position]);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    private void save() {
        String mask = maskEditText.getText().toString();
        // An empty mask is refused with an error on the field, and the activity stays open.
        if (mask.isEmpty()) {
            maskEditText.setError(getString(R.string.entry_rule__empty_mask));
            return;
        }

        ContentValues rule = new ContentValues();
        if (allFeedsCheckBox.isChecked()) {
            // A null feed_id makes the rule apply to all feeds.
            rule.putNull("feed_id");
        } else {
            rule.put("feed_id", feedId);
        }
        rule.put("action", getIntent().getStringExtra("entry_rule_action"));
        rule.put("column", COLUMNS[columnSpinner.getSelectedItemPosition()]);
        rule.put("mask", mask);
        // The task gets the application context because finish() follows at once, so the insert
        // runs after the activity is gone.
        new InsertRuleTask(getApplicationContext()).execute(rule);
        finish();
    }

    private static class InsertRuleTask extends AsyncTask<ContentValues, Void, Void> {
        private final Context context;

        InsertRuleTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(ContentValues... rules) {
            context.getContentResolver().insert(Uris.ENTRY_RULES_URI, rules[0]);
            return null;
        }
    }

}
