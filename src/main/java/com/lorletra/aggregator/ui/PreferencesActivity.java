/*
 * Shows the preferences from R.xml.preferences and connects the two OPML entries to the system
 * document picker. The picked uri comes back in onActivityResult, whose request code sets the
 * direction of an OpmlTask. The task exchanges an Opml parcelable with the feeds provider through
 * ContentResolver.call and reports the outcome in a toast.
 */
package com.lorletra.aggregator.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.Toast;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Opml;
import com.lorletra.aggregator.content.Uris;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The settings: the proxy, and the import and export of the feeds as OPML through the system's
 * document picker.
 */
public class PreferencesActivity extends PreferenceActivity implements Preference.OnPreferenceClickListener {

    /**
     * Request codes that tell onActivityResult whether the chosen document is read or written.
     */
    private static final int IMPORT_REQUEST = 1;
    private static final int EXPORT_REQUEST = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);

        findPreference("import_opml").setOnPreferenceClickListener(this);
        findPreference("export_opml").setOnPreferenceClickListener(this);
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if ("import_opml".equals(preference.getKey())) {
            // Any MIME type is offered for import; only the export sets text/x-opml and a default
            // file name.
            startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), IMPORT_REQUEST);
        } else {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("text/x-opml").putExtra(Intent.EXTRA_TITLE, "feeds.opml"), EXPORT_REQUEST);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker, or a result without a uri, does nothing.
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            // The application context is used because the task may run after this activity is
            // gone.
            new OpmlTask(getApplicationContext(), requestCode == IMPORT_REQUEST).execute(data.getData());
        }
    }

    /**
     * Imports the feeds of an OPML file into the store, or exports the store's feeds into one,
     * then says how many feeds it moved or why it failed.
     */
    private static class OpmlTask extends AsyncTask<Uri, Void, String> {

        private final Context context;
        private final boolean importing;

        OpmlTask(Context context, boolean importing) {
            this.context = context;
            this.importing = importing;
        }

        @Override
        protected String doInBackground(Uri... uris) {
            ContentResolver resolver = context.getContentResolver();
            try {
                Opml opml;
                if (importing) {
                    try (InputStream input = resolver.openInputStream(uris[0])) {
                        // The file is parsed fully and closed before anything is stored.
                        opml = Opml.load(input);
                    }
                    Bundle extras = new Bundle();
                    extras.putParcelable("opml", opml);
                    // The parsed Opml goes to the provider's store_opml method as a parcelable
                    // under the key opml.
                    resolver.call(Uris.FEEDS_CONTENT_URI, "store_opml", "opml", extras);
                } else {
                    // The provider returns the feeds in a bundle under opml, and they are written
                    // to the chosen document.
                    opml = resolver.call(Uris.FEEDS_CONTENT_URI, "load_opml", "opml", null).getParcelable("opml");
                    try (OutputStream output = resolver.openOutputStream(uris[0])) {
                        opml.dump(output);
                    }
                }
                // The feed count both picks the plural form and fills in its number: 3 feeds gives
                // the plural message with 3.
                return context.getResources().getQuantityString(importing ? R.plurals.preferences__imported : R.plurals.preferences__exported, opml.feeds.size(), opml.feeds.size());
            } catch (IOException exception) {
                // Shows the wrapped cause's message when the IOException has a cause, otherwise
                // its own message.
                Throwable cause = exception.getCause() != null ? exception.getCause() : exception;
                return context.getString(R.string.preferences__opml_failed, cause.getMessage());
            }
        }

        @Override
        protected void onPostExecute(String message) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

}
