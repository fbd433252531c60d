/*
 * Robolectric tests of background work: parsing of feed dates, the Scheduler service planning one
 * updater job from the feeds' update_time, the job service starting the updater for scheduled
 * feeds, and the new-entries notification being posted and then withheld once dismissed. Services
 * run through TestSupport.runService, which waits until each stops itself, so every assertion sees
 * finished work.
 */
package com.lorletra.aggregator;

import static com.lorletra.aggregator.TestSupport.insertEntry;
import static com.lorletra.aggregator.TestSupport.insertFeed;
import static com.lorletra.aggregator.TestSupport.resolver;
import static com.lorletra.aggregator.TestSupport.runService;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.lorletra.aggregator.content.Uris;
import com.lorletra.aggregator.feed.utils.FeedDateParser;
import com.lorletra.aggregator.service.FeedUpdaterJobService;
import com.lorletra.aggregator.service.FeedUpdaterService;
import com.lorletra.aggregator.service.Scheduler;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdatingJobsTest {

    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void datesOfRssAndAtomFeedsAreParsedAndJunkIsNot() {
        FeedDateParser parser = new FeedDateParser();
        // Each form below names the instant given by the first one, 04:00 GMT on 10 June 2003:
        // 06:00 at +0200 and 23:00 EST on the day before both come to 04:00 GMT.
        long time = 1055217600000L;
        assertEquals(time, parser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
        assertEquals(time, parser.parse("10 Jun 03 06:00 +0200").getTime());
        assertEquals(time, parser.parse("Mon, 09 Jun 2003 23:00:00 EST").getTime());
        assertEquals(time, parser.parse("2003-06-10T06:00:00+02:00").getTime());
        // A date with no time reads as midnight GMT, 4 hours before the reference.
        assertEquals(time - 4 * 3600000, parser.parse("2003-06-10").getTime());
        // Free text, an unknown month name and an unknown zone name give null instead of a guessed
        // time.
        assertNull(parser.parse("yesterday"));
        assertNull(parser.parse("10 Foo 2003 04:00:00 GMT"));
        assertNull(parser.parse("10 Jun 2003 04:00:00 XYZ"));
    }

    @Test
    public void theSchedulerPlansTheJobAtTheEarliestUpdateTime() throws Exception {
        long now = System.currentTimeMillis();
        // Two feeds are due 20 and 10 minutes from now; the job must follow the earlier one.
        for (int minutes : new int[]{20, 10}) {
            ContentValues values = new ContentValues();
            values.put("update_time", now + minutes * 60000);
            resolver().update(Uris.createFeedUri(insertFeed("http://a/" + minutes, "a", null)), values, null, null);
        }
        runService(Scheduler.class, new Intent(application, Scheduler.class));

        List<JobInfo> jobs = ((JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(R.id.feed_updater_job, jobs.get(0).getId());
        long latency = jobs.get(0).getMinLatencyMillis();
        // The latency counts from when the Scheduler ran, a little after now, so it lies just
        // under 10 minutes and never above.
        assertTrue(latency > 9 * 60000 && latency <= 10 * 60000);

        // an imported feed is due at once (update_time 0): a time in the past means no delay
        ContentValues due = new ContentValues();
        due.put("update_time", 0);
        resolver().update(Uris.createFeedUri(insertFeed("http://a/imported", "a", null)), due, null, null);
        runService(Scheduler.class, new Intent(application, Scheduler.class));
        jobs = ((JobScheduler) application.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        // Scheduling again still leaves exactly one pending job, so the earlier plan is replaced
        // and not added to.
        assertEquals(1, jobs.size());
        assertEquals(0, jobs.get(0).getMinLatencyMillis());

        // The job service is started with no job parameters; the last started service is checked
        // because inserting feeds also starts services.
        Robolectric.buildService(FeedUpdaterJobService.class).create().get().onStartJob(null);
        List<Intent> started = shadowOf(application).getAllStartedServices();
        Intent intent = started.get(started.size() - 1);
        assertEquals(FeedUpdaterService.class.getName(), intent.getComponent().getClassName());
        assertEquals(Uris.SCHEDULED_FEEDS_URI, intent.getData());
    }

    @Test
    public void theNotificationCountsNewEntriesUntilItIsDismissed() throws Exception {
        long feed = insertFeed("http://a/", "a", null);
        insertEntry(feed, "1", "one", 1000);
        insertEntry(feed, "2", "two", 2000);
        runService(Notifications.class, new Intent());

        List<Notification> notifications = shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, notifications.size());
        // The title counts the two entries inserted before the service ran.
        assertEquals("2 new entries", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));

        // Sending the delete intent stands for the user swiping the notification away; idling the
        // main looper lets its receiver run before the service looks again.
        notifications.get(0).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        runService(Notifications.class, new Intent());
        // After dismissal the same two entries no longer count as new, so nothing is posted.
        assertEquals(0, shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

}
