/*
 * Refreshes subscribed feeds in the background and reports progress through broadcasts. Each start
 * request becomes a creator job: it queries the feeds under the intent's data URI on a pool
 * thread, then, back on the main thread, registers each feed in the shared Status map and launches
 * one update job for each feed that was newly added. An update job holds a partial wake lock,
 * fetches its feed conditionally using the stored ETag and Last-Modified values, stores the
 * entries and response headers through the content resolver, and inserts an update record.
 * Main-thread callbacks set start times and remove finished feeds. Each change broadcasts a copy
 * of Status, and once Status is empty the service starts Scheduler and stops itself with the
 * latest start id.
 */
package com.lorletra.aggregator.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.PowerManager;
import android.util.Log;

import com.lorletra.aggregator.Notifications;
import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Uris;
import com.lorletra.aggregator.feed.FeedParser;
import com.lorletra.aggregator.http.CachedLinkHandler;
import com.lorletra.aggregator.http.LinkHandlerException;
import com.lorletra.aggregator.http.UnexpectedResponseCodeException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.xml.sax.SAXException;

public class FeedUpdaterService extends Service {

    private static final String TAG = FeedUpdaterService.class.getName();

    /**
     * Column order matters: the creator job reads these by index 0 to 6 and passes them to the
     * FeedUpdateJob constructor in this same order.
     */
    private static final String[] FEED_PROJECTION = {
            "_id",
            "url",
            "title",
            "http_etag",
            "http_last_modified",
            "update_mode",
            "update_retry"
    };

    private PowerManager powerManager;
    private ContentResolver contentResolver;

    /**
     * Answers status requests with a snapshot of Status. abortBroadcast stops an ordered request
     * broadcast here, so lower-priority receivers do not also answer while the service is running.
     */
    private BroadcastReceiver requestUpdatingUrisReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            sendUpdatingUrisBroadcast();
            abortBroadcast();
        }

    };

    /**
     * Feeds currently queued or updating, keyed by feed URI. Main-thread job callbacks change it,
     * and every status broadcast sends a copy of it.
     */
    private final Status status = new Status();

    /**
     * Start id of the most recent creator job that finished. stopSelf(int) only stops the service
     * when this matches the newest start request, so a request that arrives during a run keeps the
     * service alive.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();

        // Registered here and unregistered in onDestroy, so status requests are answered only
        // while the service exists. The permission argument limits delivery to broadcasters that
        // hold that permission.
        registerReceiver(requestUpdatingUrisReceiver,
                new IntentFilter("com.lorletra.aggregator.intent.action.REQUEST_STATUS"),
                "com.lorletra.aggregator.permission.SIGNATURE",
                null);

        powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        contentResolver = getContentResolver();
    }

    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The data URI selects which feeds to update. For example, Scheduler's pre-21 alarm passes
        // SCHEDULED_FEEDS_URI.
        Uri parentUri = null;
        if (intent != null) {
            parentUri = intent.getData();
        }

        // startId travels with the job so that lastStartId is recorded only after the query for
        // this request has been handled.
        new FeedUpdateJobsCreatorJob(parentUri, startId).execute();

        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(requestUpdatingUrisReceiver);

        super.onDestroy();
    }

    /**
     * Throws when no connected network is active, so the update is recorded as failed with this
     * message and no connection is attempted. If no ConnectivityManager is returned, the check is
     * skipped.
     */
    private void checkConnectivity() throws LinkHandlerException {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
            if (networkInfo == null || !networkInfo.isConnected()) {
                throw new LinkHandlerException(getString(R.string.url_handler__cannot_open_connection));
            }
        }
    }

    /**
     * Called on the main thread after each change to Status. It broadcasts the new snapshot and
     * starts the Notifications service.
     */
    private void onUpdatingUrisChanged() {
        sendUpdatingUrisBroadcast();
        startService(new Intent(this, Notifications.class));

        // Runs after every change.
        stopWhenIdle();
    }

    /**
     * Once no feed is in progress, the next run is scheduled and the service stops.
     */
    private void stopWhenIdle() {
        if (!status.hasFeeds()) {
            Scheduler.start(this);

            stopSelf(lastStartId);
        }
    }

    /**
     * Sends a copy so the broadcast carries the state at this moment. setPackage keeps the intent
     * inside this app.
     */
    private void sendUpdatingUrisBroadcast() {
        Intent statusIntent = new Intent("com.lorletra.aggregator.intent.action.STATUS")
                .setPackage(getPackageName())
                .putExtra("status", new Status(status));

        sendBroadcast(statusIntent);
    }

    /**
     * Turns one start request into update jobs. The query runs in doInBackground, and registering
     * the feeds and starting their jobs happens in onPostExecute on the main thread.
     */
    private class FeedUpdateJobsCreatorJob extends Job<List<FeedUpdateJob>> {

        private final Uri parentUri;
        private final int startId;

        public FeedUpdateJobsCreatorJob(Uri parentUri, int startId) {
            this.parentUri = parentUri;
            this.startId = startId;
        }

        @Override
        protected int getPriority() {
            // Priority 1 orders this job ahead of update jobs (priority 0) waiting in the pool's
            // queue, so new requests are resolved before queued updates.
            return 1;
        }

        @Override
        protected void onPreExecute() {
            // Cancelling makes execute call onPostExecute(null) at once. That still records
            // startId and may stop the service.
            if (status.hasFeed(parentUri)) {
                // the requested URI is already being updated
                cancel();
            }
        }

        @Override
        protected List<FeedUpdateJob> doInBackground() {
            List<FeedUpdateJob> jobs = new ArrayList<>();

            // A null cursor or an empty result yields an empty list, and onPostExecute then only
            // checks whether the service can stop.
            Cursor cursor = contentResolver.query(parentUri, FEED_PROJECTION, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        jobs.add(new FeedUpdateJob(
                                cursor.getLong(0),
                                cursor.getString(1),
                                cursor.getString(2),
                                cursor.getString(3),
                                cursor.getString(4),
                                cursor.getString(5),
                                cursor.getInt(6)));
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }

            return jobs;
        }

        @Override
        protected void onPostExecute(List<FeedUpdateJob> jobs) {
            // Set before the stop check, so stopSelf uses the newest start id.
            lastStartId = startId;

            if (jobs != null) {
                boolean changed = false;

                for (FeedUpdateJob job : jobs) {
                    // addFeed returns false for a feed already in Status, so a feed that appears
                    // in two overlapping requests is updated once. For example, a refresh of all
                    // feeds while feed 5 is still running skips feed 5.
                    if (status.addFeed(job.feedUri, job.feedTitle)) {
                        job.execute();

                        changed = true;
                    }
                }

                // Broadcasts once for the whole batch instead of once for each feed.
                if (changed) {
                    onUpdatingUrisChanged();
                }
            }

            // With no feed in progress, no job will reach onUpdatingUrisChanged, so the service
            // stops here.
            stopWhenIdle();
        }

    }

    /**
     * Updates a single feed. feedValues collects columns to write back to the feed row, and
     * feedUpdateValues collects the fields of the update record inserted under the feed's updates
     * URI.
     */
    private class FeedUpdateJob extends Job<Object> {

        final long feedId;
        final Uri feedUri;
        final String feedUrl;
        final String feedTitle;
        final String feedHttpETag;
        final String feedHttpLastModified;
        final String feedUpdateMode;
        final int feedUpdateRetry;

        final ContentValues feedValues;
        final ContentValues feedUpdateValues;

        public FeedUpdateJob(long feedId, String feedUrl, String feedTitle, String feedHttpETag, String feedHttpLastModified, String feedUpdateMode, int feedUpdateRetry) {
            this.feedId = feedId;
            this.feedUri = Uris.createFeedUri(feedId);
            this.feedUrl = feedUrl;
            this.feedTitle = feedTitle;
            this.feedHttpETag = feedHttpETag;
            this.feedHttpLastModified = feedHttpLastModified;
            this.feedUpdateMode = feedUpdateMode;
            this.feedUpdateRetry = feedUpdateRetry;

            feedValues = new ContentValues();
            feedUpdateValues = new ContentValues();
        }

        @Override
        protected int getPriority() {
            return 0;
        }

        @Override
        protected void onPreExecute() {
            // do nothing
        }

        @Override
        protected Object doInBackground() {
            feedUpdateValues.put("start_time", System.currentTimeMillis());

            boolean hasFailed = false;

            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
            try {
                // The timeout is 1000 * 60 * 15 = 900000 ms (15 minutes), so the system frees the
                // lock even if the fetch hangs. The finally block releases it earlier if it is
                // still held.
                wakeLock.acquire(1000 * 60 * 15);

                checkConnectivity();

                FeedUpdaterLinkHandler urlHandler = new FeedUpdaterLinkHandler(this);
                // The handler's overridden callbacks fill feedValues and feedUpdateValues, and the
                // returned status carries the entry counts.
                FeedUpdateStatus feedUpdateStatus = urlHandler.process(getApplicationContext());

                feedUpdateValues.put("total_entries", feedUpdateStatus.totalEntries);
                feedUpdateValues.put("new_entries", feedUpdateStatus.newEntries);
            } catch (UnexpectedResponseCodeException exception) {
                // A 304 Not Modified response arrives as this exception and counts as success:
                // hasFailed stays false, so update_retry resets to 0, and no entry totals are
                // recorded.
                if (exception.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    // feed has not changed
                } else {
                    hasFailed = true;
                    feedUpdateValues.put("failed", true);
                    feedUpdateValues.put("fail_message", getString(R.string.feed_updater__unexpected_http_response));
                }
            } catch (LinkHandlerException exception) {
                // Covers the remaining failures, including missing connectivity from
                // checkConnectivity and the parser errors rethrown by processContent.
                Log.d(TAG, exception.getMessage(), exception);

                hasFailed = true;
                feedUpdateValues.put("failed", true);
                feedUpdateValues.put("fail_message", exception.getMessage());
            } finally {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }

                // update_retry counts consecutive failures. For example, a stored 2 and a failed
                // run give 3, while any success or 304 gives 0.
                feedValues.put("update_retry", hasFailed ? feedUpdateRetry + 1 : 0);
                feedValues.put("update_mode", feedUpdateMode);

                // Runs in finally, so the feed row and the update record are written whether the
                // fetch succeeded, was unchanged or failed.
                contentResolver.update(feedUri, feedValues, null, null);

                feedUpdateValues.put("finish_time", System.currentTimeMillis());

                contentResolver.insert(Uris.createFeedUpdatesUri(feedUri), feedUpdateValues);
            }

            return null;
        }

        @Override
        protected void onStartTime(long startTime) {
            status.setFeedStartTime(feedUri, startTime);

            onUpdatingUrisChanged();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Only notifies when the feed was still in Status. The stopWhenIdle inside
            // onUpdatingUrisChanged stops the service after the last feed finishes.
            if (status.removeFeed(feedUri)) {
                onUpdatingUrisChanged();
            }
        }

    }

    private class FeedUpdaterLinkHandler extends CachedLinkHandler<FeedUpdateStatus> {

        final FeedUpdateJob feedUpdateJob;

        public FeedUpdaterLinkHandler(FeedUpdateJob job) throws LinkHandlerException {
            super(job.feedUrl);

            this.feedUpdateJob = job;
        }

        @Override
        protected void prepareRequest(URLConnection urlConnection) {
            // Builds a conditional request from the validators saved by the previous update. A-IM:
            // feed is added only when at least one validator was sent. With neither stored, the
            // request is unconditional.
            boolean setA_IM = false;
            String feedETag = feedUpdateJob.feedHttpETag;
            if (feedETag != null) {
                setA_IM = true;
                urlConnection.addRequestProperty("If-None-Match", feedETag);
            }

            String feedLastModifiedDate = feedUpdateJob.feedHttpLastModified;
            if (feedLastModifiedDate != null) {
                setA_IM = true;
                urlConnection.addRequestProperty("If-Modified-Since", feedLastModifiedDate);
            }

            if (setA_IM) {
                urlConnection.addRequestProperty("A-IM", "feed");
            }
        }

        @Override
        protected void onUrlChanged(String url) {
            // A non-null URL is saved to the feed row's url column when the job's finally block
            // updates the row.
            if (url != null) {
                feedUpdateJob.feedValues.put("url", url);
            }
        }

        @Override
        protected void processResponse(URLConnection urlConnection) {
            // These validators are saved for the next run's prepareRequest.
            String lastModified = urlConnection.getHeaderField("Last-Modified");
            if (lastModified != null) {
                feedUpdateJob.feedValues.put("http_last_modified", lastModified);
            }

            String etag = urlConnection.getHeaderField("ETag");
            if (etag != null) {
                feedUpdateJob.feedValues.put("http_etag", etag);
            }

            if (urlConnection instanceof HttpURLConnection) {
                HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                // If reading the code or message throws IOException, both are left out of the
                // update record.
                try {
                    feedUpdateJob.feedUpdateValues.put("http_response_code", httpUrlConnection.getResponseCode());
                    feedUpdateJob.feedUpdateValues.put("http_response_message", httpUrlConnection.getResponseMessage());
                } catch (IOException e) {
                    // ignore
                }
            }
        }

        @Override
        protected FeedUpdateStatus processContent(String response) throws IOException, LinkHandlerException {
            FeedParser parser = new FeedParser(link);
            FeedUpdateStatus feedUpdateStatus = new FeedUpdateStatus();
            // On a SAXException, the entries that getFeed still holds are stored before the
            // failure is rethrown as LinkHandlerException. A partly broken document therefore
            // keeps its entries, but the update is recorded as failed without totals.
            try {
                FeedParser.Feed parsedFeed = parser.parse(response);

                storeFeed(parsedFeed, feedUpdateStatus);
            } catch (SAXException failure) {
                FeedParser.Feed parsedFeed = parser.getFeed();

                if (!parsedFeed.entries.isEmpty()) {
                    storeFeed(parsedFeed, feedUpdateStatus);
                }

                throw new LinkHandlerException(getString(R.string.feed_updater__parser_error, failure.getMessage()));
            } finally {
                // Broadcasts after both outcomes. This runs on a pool thread, which is why Status
                // uses a concurrent map.
                sendUpdatingUrisBroadcast();
            }

            return feedUpdateStatus;
        }

        private void storeFeed(FeedParser.Feed parsedFeed, FeedUpdateStatus feedUpdateStatus) {
            if (parsedFeed.link != null) {
                feedUpdateJob.feedValues.put("link", parsedFeed.link);
            }
            if (parsedFeed.title != null) {
                feedUpdateJob.feedValues.put("xml_title", parsedFeed.title);
            }
            if (parsedFeed.language != null) {
                feedUpdateJob.feedValues.put("xml_language", parsedFeed.language);
            }

            // sort feed entries into their natural order before storing them
            Collections.sort(parsedFeed.entries);

            for (FeedParser.Feed.Entry entry : parsedFeed.entries) {
                ContentValues entryValues = new ContentValues();
                entryValues.put("feed_id", feedUpdateJob.feedId);
                entryValues.put("uid", entry.uid);
                put(entryValues, "title", entry.title);
                put(entryValues, "link", entry.link);
                put(entryValues, "content", entry.content);
                put(entryValues, "author", entry.author);
                put(entryValues, "published", entry.published);
                put(entryValues, "published_ts", entry.publishedDate);

                // totalEntries counts every parsed entry, while newEntries counts only inserts
                // that return a URI. For example, 20 entries with 5 inserts returning a URI give
                // total 20 and new 5.
                feedUpdateStatus.totalEntries++;
                if (contentResolver.insert(Uris.ENTRIES_URI, entryValues) != null) {
                    feedUpdateStatus.newEntries++;
                }
            }
        }

        /**
         * Writes an explicit null when the value is missing, so every entry row sets each of these
         * columns.
         */
        private void put(ContentValues values, String name, String value) {
            if (value != null) {
                values.put(name, value);
            } else {
                values.putNull(name);
            }
        }

        /**
         * Stores dates as epoch milliseconds via getTime.
         */
        private void put(ContentValues values, String name, Date date) {
            if (date != null) {
                values.put(name, date.getTime());
            } else {
                values.putNull(name);
            }
        }

    }

    /**
     * Entry counts for one fetch, filled by storeFeed and copied into the update record.
     */
    private class FeedUpdateStatus {

        int totalEntries;
        int newEntries;

    }

    /**
     * A small async task. execute calls onPreExecute on the calling thread, then either finishes
     * at once when cancelled or runs doInBackground on a shared priority pool. onStartTime and
     * onPostExecute are posted back to the main looper.
     */
    private static abstract class Job<Result> {

        private static final Executor executor;
        private static final Handler resultHandler;

        static {
            // For example, 4 processors give a core size of 5 and a maximum of 9.
            int CPU_COUNT = Runtime.getRuntime().availableProcessors();
            int CORE_POOL_SIZE = CPU_COUNT + 1;
            int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

            ThreadFactory threadFactory = new ThreadFactory() {

                private final AtomicInteger counter = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, FeedUpdaterService.class.getSimpleName() + "::Job #" + counter.getAndIncrement());
                }

            };
            // PriorityBlockingQueue orders its elements by compareTo. Jobs are passed to execute
            // as JobRunner objects, which are Comparable.
            BlockingQueue<Runnable> workQueue = new PriorityBlockingQueue<>();
            executor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, 1, TimeUnit.SECONDS, workQueue, threadFactory);
            resultHandler = new Handler(Looper.getMainLooper());
        }

        private boolean canceled;

        public void execute() {
            onPreExecute();

            // A cancelled job skips the pool and gets onPostExecute(null) synchronously on the
            // calling thread.
            if (canceled) {
                onPostExecute(null);
            } else {
                executor.execute(new JobRunner());
            }
        }

        protected void cancel() {
            canceled = true;
        }

        protected abstract int getPriority();

        protected abstract void onPreExecute();

        protected abstract Result doInBackground();

        protected void onStartTime(long startTime) {
            // do nothing
        }

        protected abstract void onPostExecute(Result result);

        private class JobRunner implements Comparable<JobRunner>, Runnable {

            private int getPriority() {
                return Job.this.getPriority();
            }

            @Override
            public void run() {
                final long startTime = System.currentTimeMillis();

                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStartTime(startTime);
                    }
                });

                final Result result = doInBackground();

                // Both posts go to the same main-looper Handler, so onStartTime always runs before
                // onPostExecute for the same job.
                resultHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
            }

            @Override
            public int compareTo(JobRunner another) {
                // Higher priority sorts first. For a creator (1) against an update (0), this gives
                // 0 - 1 = -1, so the creator is taken first.
                return another.getPriority() - getPriority();
            }

        }

    }

    /**
     * Replies with an empty Status, without reading any service state.
     */
    public static class FallbackReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Intent statusIntent = new Intent("com.lorletra.aggregator.intent.action.STATUS")
                    .setPackage(context.getPackageName())
                    .putExtra("status", new Status());

            context.sendBroadcast(statusIntent);
        }
    }

    /**
     * A parcelable snapshot of the feeds being updated, with each feed's title and start time,
     * keyed by feed URI.
     */
    public static class Status implements Parcelable {

        /**
         * A concurrent map, because pool threads copy it for broadcasts while the main thread adds
         * and removes feeds.
         */
        private Map<Uri, FeedStatus> feeds = new ConcurrentHashMap<>();

        private Status() {
        }

        /**
         * Copies the map, but the copy refers to the same FeedStatus objects.
         */
        private Status(Status status) {
            this.feeds = new ConcurrentHashMap<>(status.feeds);
        }

        /**
         * Reads in the order writeToParcel writes: a count, then for each feed its URI, title and
         * start time. The field initializer has already created the map.
         */
        private Status(Parcel parcel) {
            int feedsCount = parcel.readInt();
            while (feedsCount > 0) {
                Uri feedUri = parcel.readParcelable(getClass().getClassLoader());
                FeedStatus feedStatus = new FeedStatus(parcel.readString(), parcel.readLong());
                feeds.put(feedUri, feedStatus);

                feedsCount--;
            }
        }

        private boolean addFeed(Uri feedUri, String feedTitle) {
            if (feeds.containsKey(feedUri)) {
                return false;
            }

            feeds.put(feedUri, new FeedStatus(feedTitle));

            return true;
        }

        public Set<Uri> getFeedUris() {
            // Returns the live key set of the map, not a copy.
            return feeds.keySet();
        }

        public Collection<FeedStatus> getFeedStatuses() {
            List<FeedStatus> feedStatuses = new ArrayList<>(feeds.values());
            Collections.sort(feedStatuses);

            return feedStatuses;
        }

        public boolean hasFeed(Uri feedUri) {
            return feeds.containsKey(feedUri);
        }

        public boolean hasFeeds() {
            return !feeds.isEmpty();
        }

        public boolean removeFeed(Uri feedUri) {
            return feeds.remove(feedUri) != null;
        }

        public void setFeedStartTime(Uri feedUri, long startTime) {
            // Expects the feed to be present. The only caller passes a feed added by the creator
            // job.
            feeds.get(feedUri).startTime = startTime;
        }

        public class FeedStatus implements Comparable<FeedStatus> {

            private String title;
            private long startTime;

            private FeedStatus(String title) {
                this.title = title;
            }

            private FeedStatus(String title, long startTime) {
                this.title = title;
                this.startTime = startTime;
            }

            public String getTitle() {
                return title;
            }

            public int getElapsedSeconds() {
                // A start time of 0 means the feed has not started and shows 0 seconds. Otherwise,
                // a start 90500 ms ago gives (int) (90500 / 1000) = 90.
                return startTime == 0 ? 0 : (int) ((System.currentTimeMillis() - startTime) / 1000);
            }

            @Override
            public int compareTo(FeedStatus another) {
                // Equal start times are ordered by title, feeds not yet started (0) sort after
                // started ones, and otherwise the earlier start comes first. For example, 1000
                // against 3000 gives -2000.
                return startTime == another.startTime ? title.compareTo(another.title) : startTime == 0 ? 1 : another.startTime == 0 ? -1 : (int) (startTime - another.startTime);
            }

        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            // The count is written first so that the parcel constructor knows how many feed
            // records to read.
            int feedsCount = feeds.size();
            parcel.writeInt(feedsCount);
            if (feedsCount > 0) {
                for (Uri feedUri : feeds.keySet()) {
                    FeedStatus feedStatus = feeds.get(feedUri);
                    parcel.writeParcelable(feedUri, 0);
                    parcel.writeString(feedStatus.title);
                    parcel.writeLong(feedStatus.startTime);
                }
            }
        }

        public static final Creator<Status> CREATOR = new Creator<Status>() {
            @Override
            public Status createFromParcel(Parcel parcel) {
                return new Status(parcel);
            }

            @Override
            public Status[] newArray(int size) {
                return new Status[size];
            }
        };

    }

}
