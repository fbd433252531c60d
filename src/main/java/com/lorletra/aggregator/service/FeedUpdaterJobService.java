package com.lorletra.aggregator.service;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.lorletra.aggregator.content.Uris;

/**
 * The job that Scheduler plans: it starts FeedUpdaterService on the feeds that are due.
 */
@TargetApi(21)
public class FeedUpdaterJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        startService(new Intent(this, FeedUpdaterService.class).setData(Uris.SCHEDULED_FEEDS_URI));
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

}
