/*
 * Schedules the next feed update from the earliest non-null update_time among all feeds. Each
 * start runs on the IntentService's worker thread and takes the first row of an ascending query.
 * Before API 21 it sets a wake-up alarm that starts FeedUpdaterService with SCHEDULED_FEEDS_URI.
 * From API 21 it schedules FeedUpdaterJobService to run once any network is available. If no feed
 * has an update_time, nothing is scheduled.
 */
package com.lorletra.aggregator.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Uris;

public class Scheduler extends IntentService {

    private static final String[] FEED_PROJECTION = {
            "update_time"};

    public Scheduler() {
        super(Scheduler.class.getSimpleName());
    }

    /**
     * FeedUpdaterService calls this each time it becomes idle.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, Scheduler.class);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ContentResolver contentResolver = getContentResolver();

        Cursor cursor = contentResolver.query(Uris.FEEDS_CONTENT_URI, FEED_PROJECTION, "update_time IS NOT NULL", null, "update_time ASC");
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                long nextUpdateTime = cursor.getLong(0);

                if (Build.VERSION.SDK_INT < 21) {
                    Intent serviceIntent = new Intent(this, FeedUpdaterService.class)
                            .setData(Uris.SCHEDULED_FEEDS_URI);

                    // Request code 0 with FLAG_UPDATE_CURRENT gives a matching PendingIntent on
                    // each call, so set replaces the earlier alarm instead of adding another one.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    alarmManager.set(AlarmManager.RTC_WAKEUP, nextUpdateTime, pendingIntent);
                } else {
                    JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                    // The fixed job id makes each schedule replace the earlier job. Latency is
                    // relative: an update_time 600000 ms from now gives a 10-minute delay, one
                    // already past (0 after an OPML import) gives none.
                    JobInfo jobInfo = new JobInfo.Builder(R.id.feed_updater_job, new ComponentName(this, FeedUpdaterJobService.class))
                            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                            .setMinimumLatency(Math.max(0, nextUpdateTime - System.currentTimeMillis()))
                            .build();
                    jobScheduler.schedule(jobInfo);
                }
            }

            cursor.close();
        }
    }

}
