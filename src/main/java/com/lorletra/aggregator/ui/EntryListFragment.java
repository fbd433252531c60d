/*
 * Shows a swipe-refreshable list of feed entries loaded through a CursorLoader, and leaves the
 * selection, sort order, feed URI and update counting to subclasses. The unread count from the
 * loaded cursor drives a counter and a floating mark-all-read button. Status broadcasts from the
 * feed updater service drive a spinning refresh menu item and decide when swipe-to-refresh is
 * allowed. Long clicks start a contextual action mode over the adapter's selection, which can
 * mark, share or exclude entries. Database writes run in static AsyncTasks that are given a
 * Context explicitly.
 */
package com.lorletra.aggregator.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.util.LongSparseArray;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.TextView;
import android.widget.Toast;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.SharingUtils;
import com.lorletra.aggregator.content.Uris;
import com.lorletra.aggregator.service.FeedUpdaterService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Subclasses supply getUpdatingUris, getFeedsUri, getEntriesSelection, getEntriesSortOrder and
 * getUnreadEntriesSelection. The adapter, swipe layout, menu items and action mode are shared
 * state that several callbacks read and write, so their null checks and enable flags must stay
 * consistent.
 */
public abstract class EntryListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, ActionMode.Callback, View.OnClickListener, EntryListAdapter.EntryClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Subtitle shown in the action bar, read from the "title" fragment argument, so arguments must
     * be set before onCreate.
     */
    private String title;

    /**
     * Timestamp in milliseconds of the current viewing session, kept across configuration changes
     * and reset by each refresh; subclasses read it through getSession.
     */
    private long session;
    /**
     * Only mirrored into the "show read entries" checkbox in onPrepareOptionsMenu; toggling the
     * checkbox writes feed defaults instead of changing this field.
     */
    private boolean showReadEntries;

    protected long getSession() {
        return session;
    }

    public void setShowReadEntries(boolean showReadEntries) {
        this.showReadEntries = showReadEntries;
    }

    private SwipeRefreshLayout swipeRefreshLayout;
    private TextView countTextView;
    private FloatingActionButton markAllReadButton;

    /**
     * Extra bottom offset for the last list item, recomputed whenever the floating button is laid
     * out.
     */
    private int bottomPadding;

    /**
     * Created lazily on the first finished load, so null means no data has been shown yet.
     */
    private EntryListAdapter adapter;

    ///////////////////////
    // Activity lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getArguments().getString("title");

        if (savedInstanceState != null) {
            // Restoring the saved value keeps the session stable across rotation; the fallback
            // only applies if the key is absent.
            session = savedInstanceState.getLong("session", System.currentTimeMillis());
        } else {
            session = System.currentTimeMillis();
        }

        setHasOptionsMenu(true);

        getLoaderManager().initLoader(2, null, this);
    }

    @Override
    protected int getListLayout() {
        return R.layout.entry_list_fragment;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setEnabled(false);

        countTextView = (TextView) view.findViewById(R.id.count);

        markAllReadButton = (FloatingActionButton) view.findViewById(R.id.mark_all_read);
        markAllReadButton.setOnClickListener(this);
        markAllReadButton.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

                // Button height plus twice its bottom margin, e.g. a 56px button with a 16px
                // margin gives 56 + 32 = 88px.
                bottomPadding = (bottom - top) + 2 * params.bottomMargin;
            }
        });

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                int itemCount = state.getItemCount();

                // keep the last item clear of the floating button
                if (itemCount > 0 && parent.getChildLayoutPosition(view) == itemCount - 1) {
                    // Only the item at the last adapter position gets the offset, so the floating
                    // button can never cover the final entry when scrolled to the end.
                    outRect.bottom = bottomPadding;
                }
            }
        });

        setEmptyText(R.string.entries__empty);

        // The superclass call comes last, after every view field this class uses has been looked
        // up.
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        AppCompatActivity activity = (AppCompatActivity) getActivity();

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setSubtitle(title);
        }

        // Registered on every resume and unregistered in onPause, so status updates are only
        // handled while the fragment is visible.
        activity.registerReceiver(updateStatusReceiver, new IntentFilter("com.lorletra.aggregator.intent.action.STATUS"));

        Intent requestUpdatingUrisBroadcast = new Intent("com.lorletra.aggregator.intent.action.REQUEST_STATUS");
        requestUpdatingUrisBroadcast.setPackage(activity.getPackageName());

        // The request is limited to this app's package, and the receiver registered just above
        // handles STATUS broadcasts, which is why registration must come first.
        activity.sendOrderedBroadcast(requestUpdatingUrisBroadcast, null);
    }

    @Override
    public void onPause() {
        getActivity().unregisterReceiver(updateStatusReceiver);

        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putLong("session", session);

        super.onSaveInstanceState(outState);
    }


    /////////////////////
    // Menu (items) life cycle

    private MenuItem refreshMenuItem;
    private MenuItem showReadEntriesMenuItem;

    /**
     * Latest status received from the updater broadcast; it is kept even while the menu does not
     * exist yet, so the menu can use it once created.
     */
    private FeedUpdaterService.Status refreshStatus;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.entry_list_fragment, menu);

        refreshMenuItem = menu.findItem(R.id.refresh);
        updateRefreshMenuItem();

        showReadEntriesMenuItem = menu.findItem(R.id.show_read_entries);
    }

    /**
     * Number of feeds being updated that the subclass counts as relevant; zero means idle and is
     * the condition for re-enabling swipe refresh.
     */
    private int updatingUris;

    /**
     * Switches between busy and idle: while feeds update, swipe is disabled and the refresh item
     * gets a spinning counter view; when idle, the action view is removed so the plain icon
     * returns.
     */
    private void updateRefreshMenuItem() {
        updatingUris = refreshStatus != null ? getUpdatingUris(refreshStatus.getFeedUris()) : 0;
        if (updatingUris > 0) {
            // disable swipe refresh
            swipeRefreshLayout.setEnabled(false);

            // animate refresh menu item
            View actionView = MenuItemCompat.getActionView(refreshMenuItem);
            // The action view is built only once per busy phase; later status updates only refresh
            // its counter text.
            if (actionView == null) {
                MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);

                // One full turn around the view's centre every second, repeating until the action
                // view is removed.
                RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotation.setDuration(1000);
                rotation.setRepeatCount(Animation.INFINITE);
                actionView = MenuItemCompat.getActionView(refreshMenuItem);
                actionView.findViewById(R.id.progress).setAnimation(rotation);

                if (this instanceof FeedEntriesFragment) {
                    actionView.findViewById(R.id.count).setVisibility(View.GONE);
                }

                actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StringBuilder message = new StringBuilder("Refreshing feeds:");

                        // Clicking the spinner lists each feed being refreshed with its elapsed
                        // seconds and title.
                        for (FeedUpdaterService.Status.FeedStatus feedStatus : refreshStatus.getFeedStatuses()) {
                            message.append("\n\t")
                                    .append(feedStatus.getElapsedSeconds())
                                    .append("s\t")
                                    .append(feedStatus.getTitle());
                        }

                        Toast.makeText(view.getContext(), message, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            // set updating counter
            TextView countTextView = (TextView) actionView.findViewById(R.id.count);
            countTextView.setText(String.format(Locale.ENGLISH, "%d", updatingUris));
        } else {
            // enable swipe refresh
            swipeRefreshLayout.setEnabled(adapter != null);

            // remove refresh menu item animation
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // update "show read entries" flag/check
        showReadEntriesMenuItem.setChecked(showReadEntries);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The application context keeps the background task from holding a reference to the
        // activity.
        final Context context = getContext().getApplicationContext();

        switch (item.getItemId()) {
            case R.id.refresh:
                onRefresh();
                break;
            case R.id.show_read_entries:
                ContentValues values = new ContentValues();
                // The new value is the inverse of the current checkmark, and it is written to the
                // feed defaults.
                values.put("default_show_read_entries", !item.isChecked());

                new UpdateFeedDefaultsTask().execute(context, values);
                break;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private BroadcastReceiver updateStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshStatus = intent.getParcelableExtra("status");
            // The status can arrive before onCreateOptionsMenu; in that case it is only stored and
            // applied when the menu is inflated.
            if (refreshMenuItem != null) {
                updateRefreshMenuItem();
            }
        }
    };


    /////////////////////
    // Options Menu

    @Override
    public void onRefresh() {
        // A fresh session timestamp is taken before restarting the loader, so the new query sees
        // it through the subclass selection.
        session = System.currentTimeMillis();

        restartEntriesLoader();

        Activity activity = getActivity();

        // The subclass's feeds URI tells the updater service which feeds to refresh.
        Intent updateFeedIntent = new Intent(activity, FeedUpdaterService.class).setData(getFeedsUri());
        activity.startService(updateFeedIntent);
    }

    /**
     * Expects a Context followed by ContentValues; it returns true when at least one feed-defaults
     * row changed, and that result is not used.
     */
    private static class UpdateFeedDefaultsTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            Context context = (Context) params[0];
            ContentValues values = (ContentValues) params[1];

            return context.getContentResolver().update(Uris.FEED_DEFAULTS_URI, values, null, null) > 0;
        }
    }

    /**
     * Returns true only when it consumed the back press by closing an active action mode.
     */
    public boolean onBackPressed() {
        if (actionMode != null) {
            actionMode.finish();
            return true;
        }

        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
        case 1:
            // The query parameters ask the provider for date grouping and an unread count; the
            // count is read back from the cursor extras in onLoadFinished.
            Uri entriesUri = Uris.ENTRIES_VISIBLE_URI.buildUpon()
                    .appendQueryParameter("group_by_date", "true")
                    .appendQueryParameter("unread_count", "true")
                    .build();

            return new CursorLoader(getActivity(), entriesUri, EntryListAdapter.ENTRY_PROJECTION, getEntriesSelection(), null, getEntriesSortOrder());
        }
        throw new IllegalStateException("Unsupported loader: " + id);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
        case 1:
            if (adapter == null) {
                // The adapter is created on the first delivered cursor and reused afterwards,
                // since the selection state lives in it.
                setAdapter(adapter = new EntryListAdapter(getActivity(), this));
            }

            adapter.setCursor(data);

            Bundle extras = data.getExtras();
            // A missing extra reads as 0, which hides the counter and the mark-all-read button.
            setCount(extras.getInt("unread_count"));

            // A load that finishes during an update keeps swipe disabled.
            swipeRefreshLayout.setEnabled(updatingUris == 0);
            break;
        default:
            throw new IllegalStateException("Unknown loader: " + loader.getId());
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        switch (loader.getId()) {
        case 1:
            adapter.setCursor(null);
            break;
        }
    }

    /**
     * Reruns the query with the current subclass selection and sort order, replacing the adapter's
     * cursor when it finishes.
     */
    protected void restartEntriesLoader() {
        getLoaderManager().restartLoader(1, null, this);
    }

    protected abstract int getUpdatingUris(Set<Uri> feedUris);

    protected abstract Uri getFeedsUri();

    protected abstract String getEntriesSelection();

    protected abstract String getEntriesSortOrder();

    protected abstract String getUnreadEntriesSelection();


    /////////////////////
    // Items and count (de)activation

    public void setCount(int count) {
        // INVISIBLE rather than GONE keeps the views' layout space reserved when the count is
        // zero.
        if (count > 0) {
            countTextView.setText(String.format(Locale.ENGLISH, "%d", count));
            countTextView.setVisibility(View.VISIBLE);

            // While an action mode is active the button stays hidden even if entries are unread.
            markAllReadButton.setVisibility(actionMode == null ? View.VISIBLE : View.INVISIBLE);
        } else {
            countTextView.setText("");
            countTextView.setVisibility(View.INVISIBLE);

            markAllReadButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onEntryClick(EntryListAdapter.EntryViewHolder viewHolder, int position, long id) {
        // In action mode a tap toggles the selection, and invalidate makes onPrepareActionMode
        // recount and update the menu.
        if (actionMode != null) {
            adapter.setSelection(id, !adapter.getSelection(id));
            actionMode.invalidate();
        } else {
            Intent readerIntent = new Intent(getActivity(), ReaderActivity.class);
            readerIntent.putExtra("cursor_selection", getEntriesSelection());
            readerIntent.putExtra("cursor_sort_order", getEntriesSortOrder());
            // The reader gets the same selection and sort order plus half the adapter position
            // under integer division, e.g. position 7 becomes 3.
            readerIntent.putExtra("cursor_position", position / 2);
            startActivityForResult(readerIntent, 1);
        }
    }

    /**
     * Starts the action mode with this entry as the first selection; returning false when a mode
     * is already running leaves the long click unconsumed.
     */
    @Override
    public boolean onEntryLongClick(EntryListAdapter.EntryViewHolder viewHolder, int position, long id) {
        if (actionMode == null) {
            adapter.setSelection(id, true);

            AppCompatActivity activity = (AppCompatActivity) getActivity();
            actionMode = activity.startSupportActionMode(this);

            return true;
        }

        return false;
    }

    @Override
    public void onEntryIconClick(EntryListAdapter.EntryViewHolder viewHolder, int position, long id) {
        if (actionMode != null) {
            adapter.setSelection(id, !adapter.getSelection(id));
            actionMode.invalidate();
        } else {
            FragmentActivity activity = getActivity();

            Cursor entry = adapter.getItem(position);
            // Column 12 holds the link that is opened; a null link only shows a toast.
            if (!entry.isNull(12)) {
                BrowserHelper.open(activity, entry.getString(12));

                // When column 4 is zero the entry is flagged as read in the background after its
                // link is opened.
                if (entry.getLong(4) == 0L) {
                    new SetEntriesFlagReadTask(activity).execute(Collections.singletonList(id), true);
                }
            } else {
                Toast.makeText(activity, "Entry has no link", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onEntryIconLongClick(EntryListAdapter.EntryViewHolder viewHolder, int position, long id) {
        // Opens the entry list of this entry's feed, using the title from column 6 and the feed id
        // from column 5; the transaction is not added to the back stack.
        if (actionMode == null) {
            Cursor cursor = adapter.getItem(position);

            Bundle arguments = new Bundle();
            arguments.putString("title", cursor.getString(6));
            arguments.putLong("feed_id", cursor.getLong(5));

            Fragment fragment = Fragment.instantiate(getContext(), FeedEntriesFragment.class.getName(), arguments);

            getFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment)
                    .commit();
            return true;
        }
        return false;
    }


    /////////////////////
    // Action mode life cycle

    private ActionMode actionMode;

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        mode.getMenuInflater().inflate(R.menu.entry_list_action_mode, menu);

        // The button and swipe refresh are blocked while selecting; onDestroyActionMode restores
        // both.
        markAllReadButton.setVisibility(View.INVISIBLE);
        swipeRefreshLayout.setEnabled(false);

        return onPrepareActionMode(mode, menu);
    }

    /**
     * Counts the selected ids and decides which menu items fit them. Selected ids missing from the
     * current cursor are deselected. Mark read shows only if no selected entry has a positive
     * column 4, and mark pinned only if every selected entry has one, so a mix of the two hides
     * both. Share and exclude need exactly one entry, and an empty selection closes the mode.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean hasUnpinned = true;
        boolean hasPinned = true;
        int count = 0;

        LongSparseArray<Boolean> selection = adapter.getSelection();
        int size = selection.size();

        for (int i = 0; i < size; i++) {
            if (selection.valueAt(i) == Boolean.TRUE) {
                count++;

                long id = selection.keyAt(i);
                Cursor entry = adapter.getItem(id);
                if (entry != null) {
                    if (entry.getLong(4) > 0) {
                        hasUnpinned = false;
                    } else {
                        hasPinned = false;
                    }
                } else {
                    adapter.setSelection(id, false);
                }
            }
        }

        menu.findItem(R.id.mark_read).setVisible(hasUnpinned);
        menu.findItem(R.id.mark_pinned).setVisible(hasPinned);

        menu.findItem(R.id.share).setVisible(count == 1);
        menu.findItem(R.id.exclude).setVisible(count == 1);

        if (count > 0) {
            mode.setTitle(Integer.toString(count));
        } else {
            mode.finish();
        }

        return true;
    }

    /**
     * Looks up the entry's title and link off the main thread, then opens the share flow on the
     * main thread only when a link was found.
     */
    private static class ShareEntryTask extends AsyncTask<Object, Void, Boolean> {
        private static final String[] ENTRY_PROJECTION = {
                "title",
                "link",
        };

        private Activity activity;
        private String entryTitle;
        private String entryLink;

        public ShareEntryTask(Activity activity) {
            this.activity = activity;
        }

        /**
         * A typed wrapper so callers pass a single entry id.
         */
        public void execute(Long entryId) {
            super.execute(entryId);
        }

        @Override
        protected Boolean doInBackground(Object... params) {
            long entryId = (Long) params[0];

            Cursor entryCursor = activity.getContentResolver().query(Uris.createEntryUri(entryId), ENTRY_PROJECTION, null, null, null);
            if (entryCursor != null) {
                if (entryCursor.moveToFirst()) {
                    entryTitle = entryCursor.getString(0);
                    entryLink = entryCursor.getString(1);
                }
                entryCursor.close();
            }

            return entryLink != null;
        }

        @Override
        protected void onPostExecute(Boolean shared) {
            if (shared) {
                SharingUtils.shareLink(activity, entryLink, entryTitle);
            }
        }
    }


    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.mark_read:
            case R.id.mark_pinned:
                // The ids are copied out before mode.finish(), because finishing the mode clears
                // the adapter selection in onDestroyActionMode.
                List<Long> ids = new ArrayList<>();
                LongSparseArray<Boolean> selection = adapter.getSelection();
                int selectionSize = selection.size();
                for (int i = 0; i < selectionSize; i++) {
                    if (selection.valueAt(i) == Boolean.TRUE) {
                        ids.add(selection.keyAt(i));
                    }
                }
                // The same task covers both items; its boolean is true for mark read and false for
                // mark pinned.
                new SetEntriesFlagReadTask(getContext()).execute(ids, item.getItemId() == R.id.mark_read);
                mode.finish();

                break;
            case R.id.share:
                selection = adapter.getSelection();
                selectionSize = selection.size();
                // Share and exclude act on the first selected id only, which onPrepareActionMode
                // guarantees is the single selected one.
                for (int i = 0; i < selectionSize; i++) {
                    if (selection.valueAt(i) == Boolean.TRUE) {
                        new ShareEntryTask(getActivity()).execute(selection.keyAt(i));
                        break;
                    }
                }
                mode.finish();

                break;
            case R.id.exclude:
                selection = adapter.getSelection();
                selectionSize = selection.size();
                for (int i = 0; i < selectionSize; i++) {
                    if (selection.valueAt(i) == Boolean.TRUE) {
                        Intent excludeIntent = new Intent(getActivity(), EntryRuleCreateActivity.class).putExtra("entry_rule_action", "exclude").putExtra("entry_id", selection.keyAt(i));
                        startActivity(excludeIntent);
                        break;
                    }
                }
                mode.finish();

                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        // Clearing the field first makes onBackPressed and the click handlers leave action mode
        // behaviour at once.
        actionMode = null;
        adapter.clearSelection();

        // The button becomes visible again only if the counter is visible, that is, if the last
        // load reported unread entries.
        markAllReadButton.setVisibility(countTextView.getVisibility());
        swipeRefreshLayout.setEnabled(updatingUris == 0);
    }

    /**
     * Only the mark-all-read button is wired to this listener, so other views are ignored.
     */
    @Override
    public final void onClick(View v) {
        if (v == markAllReadButton) {
            new MarkAllReadTask().execute(getContext().getApplicationContext(), getUnreadEntriesSelection());
        }
    }

    /**
     * Sets read_ts to the current time on every visible entry matching the subclass's unread
     * selection; it returns true when any row changed, and that result is not used.
     */
    private static class MarkAllReadTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            Context context = (Context) params[0];
            String selection = (String) params[1];

            ContentValues values = new ContentValues(1);
            values.put("read_ts", System.currentTimeMillis());

            return context.getContentResolver().update(Uris.ENTRIES_VISIBLE_URI, values, selection, null) > 0;
        }
    }

}
