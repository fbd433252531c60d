/*
 * Counts the unread entries that arrived after the stored last-seen time, and keeps a single
 * notification in step with that count. The feeds provider is queried for the column
 * unread_entries_since_last_check, with that time as the only selection argument, and the values
 * of all rows are summed. A sum of zero cancels the notification. Any other sum posts it with a
 * tap action that opens MainActivity and a dismiss action that broadcasts to
 * UpdateLastSeenEntriesReceiver.
 */
package com.lorletra.aggregator;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.lorletra.aggregator.content.Uris;
import com.lorletra.aggregator.service.UpdateLastSeenEntriesReceiver;
import com.lorletra.aggregator.ui.MainActivity;

/**
 * Shows how many unread entries came since the user last dismissed the notification, or removes
 * the notification when there are none.
 */
public class Notifications extends IntentService {

    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "new_entries";

    public Notifications() {
        super(Notifications.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null cursor leaves the count at zero, so the notification is cancelled rather than
        // shown.
        int count = 0;
        Cursor cursor = getContentResolver().query(Uris.FEEDS_CONTENT_URI, new String[]{"unread_entries_since_last_check"}, null,
                new String[]{Long.toString(Preferences.getLastSeenUpdate(this))}, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                count += cursor.getInt(0);
            }
            cursor.close();
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (count == 0) {
            notificationManager.cancel(NOTIFICATION_ID);
            return;
        }

        // Notification channels exist only from API 26 on. Creating a channel again with the same
        // id keeps a single channel, so doing it on every run is harmless.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.notifications__channel), NotificationManager.IMPORTANCE_LOW));
        }

        // FLAG_UPDATE_CURRENT with request code 0 reuses one pending intent of each kind instead
        // of creating a new one on every run.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent deleteIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, UpdateLastSeenEntriesReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
        // Posting again under NOTIFICATION_ID replaces the earlier notification, so at most one is
        // shown. Its title always carries the latest count, chosen from the plural string, e.g. 3
        // gives the form for three new entries.
        notificationManager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.notification)
                .setContentTitle(getResources().getQuantityString(R.plurals.notifications__new_entries, count, count))
                .setContentIntent(contentIntent)
                .setDeleteIntent(deleteIntent)
                .setAutoCancel(true)
                .build());
    }

}
