/*
 * Exports all subscriptions as OPML into the app's private storage, on the IntentService worker
 * thread. The provider's call method "load_opml" returns a Bundle that holds the Opml under the
 * key "opml". That Opml is then dumped into BACKUP_FILE.
 */
package com.lorletra.aggregator.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorletra.aggregator.content.Opml;
import com.lorletra.aggregator.content.Uris;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the OPML of all feeds and rules to BACKUP_FILE in the app's files folder, replacing the
 * last backup.
 */
public class ContentBackupService extends IntentService {

    public static final String BACKUP_FILE = "backup.opml";

    public ContentBackupService() {
        super(ContentBackupService.class.getSimpleName());
    }

    public static void start(Context context) {
        context.startService(new Intent(context, ContentBackupService.class));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle result = getContentResolver().call(Uris.FEEDS_CONTENT_URI, "load_opml", "opml", null);
        Opml opml = result.getParcelable("opml");

        // Opening with MODE_PRIVATE truncates the earlier backup. Try-with-resources closes the
        // file even when dump fails. An IOException is only logged and never reaches whoever
        // started the service.
        try (OutputStream output = openFileOutput(BACKUP_FILE, MODE_PRIVATE)) {
            opml.dump(output);
        } catch (IOException exception) {
            Log.w(ContentBackupService.class.getName(), "Backup failed", exception);
        }
    }

}
