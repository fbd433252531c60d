/*
 * Shows the drawer list of feeds and categories read from the feeds content URI, and turns taps
 * into content fragments or settings screens. onCreate builds the adapter, seeds it with the
 * stored "collapsed_categories" value and starts loader 4. onCreateView wires the list to that
 * adapter, and the loader callbacks swap cursors into it. The adapter listens for preference
 * changes only between onResume and onPause, which is how a long press that toggles a category's
 * collapsed state reaches the list. Item clicks cast the host to MainActivity, replace its content
 * container and close its drawer, so the host must be a MainActivity.
 */
package com.lorletra.aggregator.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lorletra.aggregator.R;
import com.lorletra.aggregator.content.Uris;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class FeedListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Columns requested for every row the adapter renders.
     */
    private static final String[] FEED_PROJECTION = new String[]{
            "_id",
            "title",
            "unread_entries",
            "favicon_url",
            "category_id",
            "category_name",
            "update_retry",
    };

    private SharedPreferences preferences;
    private FeedListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        adapter = new FeedListAdapter(getActivity());
        // Calls the listener method directly once so the adapter starts with the stored collapsed
        // set, since registration only happens later in onResume.
        adapter.onSharedPreferenceChanged(preferences, "collapsed_categories");

        setHasOptionsMenu(true);

        // onCreateLoader ignores both the id and the null args, so this loader always runs the
        // same query.
        getLoaderManager().initLoader(4, null, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.feed_list_fragment, container, false);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(adapter);

        view.findViewById(R.id.add).setOnClickListener(this);
        view.findViewById(R.id.preferences).setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Paired with the unregister in onPause so the adapter gets change events only while the
        // fragment is resumed.
        preferences.registerOnSharedPreferenceChangeListener(adapter);
    }

    @Override
    public void onPause() {
        preferences.unregisterOnSharedPreferenceChangeListener(adapter);

        super.onPause();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null selection, selection args and sort order request every feed in the provider's
        // default order.
        return new CursorLoader(
                getActivity(),
                Uris.FEEDS_CONTENT_URI,
                FEED_PROJECTION,
                null,
                null,
                null
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Hands each new cursor to the adapter; onLoaderReset passes null so the adapter drops the
        // cursor the loader is releasing.
        adapter.changeCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.changeCursor(null);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.add:
                startActivity(new Intent(getActivity(), SubscribeActivity.class));
                break;
            case R.id.preferences:
                startActivity(new Intent(getActivity(), PreferencesActivity.class));
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity mainActivity = (MainActivity) getActivity();

        Bundle args = new Bundle();
        // The title comes from the tapped row's view holder, so every row view must carry a
        // FeedListAdapter.ViewHolder tag; every branch below, including all entries, receives it.
        args.putString("title", ((FeedListAdapter.ViewHolder) view.getTag()).nameTextView.getText().toString());

        Fragment fragment = null;

        FeedListAdapter.Item item = adapter.getItem(position);
        switch (item.getType()) {
            case FEED_ITEM:
            case FEED_ITEM_ALERT:
            case CATEGORY_FEED_ITEM:
            case CATEGORY_FEED_ITEM_ALERT:
                args.putLong("feed_id", id);
                fragment = Fragment.instantiate(mainActivity, FeedEntriesFragment.class.getName(), args);
                break;
            case CATEGORY_ITEM:
            case CATEGORY_ITEM_ALERT:
                // Category rows pass the category's own id from the item rather than the list's
                // row id.
                args.putLong("category_id", ((FeedListAdapter.CategoryItem) item).id);
                fragment = Fragment.instantiate(mainActivity, CategoryEntriesFragment.class.getName(), args);
                break;
            case ALL_ENTRIES_ITEM:
                fragment = Fragment.instantiate(mainActivity, AllEntriesFragment.class.getName(), args);
                break;
        }

        // Types not listed above leave fragment null, so nothing is replaced, but the drawer still
        // closes.
        if (fragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.content, fragment).commit();
        }

        mainActivity.closeDrawer();
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        MainActivity mainActivity = (MainActivity) getActivity();

        FeedListAdapter.Item item = adapter.getItem(position);
        switch (item.getType()) {
            case FEED_ITEM:
            case FEED_ITEM_ALERT:
            case CATEGORY_FEED_ITEM:
            case CATEGORY_FEED_ITEM_ALERT:
                Intent intent = new Intent(mainActivity, FeedPreferencesActivity.class);
                // The preferences screen receives the feed through its URI, built from the row id.
                intent.setData(Uris.createFeedUri(id));
                startActivity(intent);
                return true;
            case CATEGORY_ITEM:
            case CATEGORY_ITEM_ALERT:
                // toggle the collapsed state of the category, stored as a comma-separated list
                String category = ((FeedListAdapter.CategoryItem) item).name;

                // Example: stored "News,Tech", long-press Tech gives {News} and saves "News";
                // pressing Tech again saves both names in HashSet order, which is not fixed. A
                // name containing a comma would split into separate entries on the next read.
                Set<String> collapsedCategories = new HashSet<>();
                String collapsedCategoriesPreference = preferences.getString("collapsed_categories", null);
                if (collapsedCategoriesPreference != null) {
                    collapsedCategories.addAll(Arrays.asList(collapsedCategoriesPreference.split(",")));
                }

                if (collapsedCategories.contains(category)) {
                    collapsedCategories.remove(category);
                } else {
                    collapsedCategories.add(category);
                }

                // An emptied set removes the key instead of storing an empty string, so the next
                // read takes the null path.
                if (collapsedCategories.isEmpty()) {
                    preferences.edit().remove("collapsed_categories").apply();
                } else {
                    StringBuilder collapsedCategoriesPreferenceBuilder = new StringBuilder();
                    for (String collapsedCategoriesName : collapsedCategories) {
                        collapsedCategoriesPreferenceBuilder.append(",").append(collapsedCategoriesName);
                    }
                    // Each name is prefixed with a comma, and substring(1) drops the leading one.
                    preferences.edit().putString("collapsed_categories", collapsedCategoriesPreferenceBuilder.substring(1)).apply();
                }

                return true;
        }

        // Types not handled above report the long press as unconsumed.
        return false;
    }

}
