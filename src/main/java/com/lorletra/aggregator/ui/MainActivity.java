/*
 * Hosts the feed drawer next to the entry list in R.id.content. An ActionBarDrawerToggle links the
 * drawer to the action bar's home button, and its state is synced after creation and on
 * configuration changes. Back goes first to an EntryListFragment in the content, then closes an
 * open drawer, and only then leaves the activity.
 */
package com.lorletra.aggregator.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lorletra.aggregator.R;

/**
 * The feed drawer (FeedListFragment) beside the entries of the chosen feeds in R.id.content.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.main__open_drawer, R.string.main__close_drawer);
        drawerLayout.addDrawerListener(drawerToggle);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // On first launch the content starts as AllEntriesFragment with the All entries title;
        // after recreation, the fragment manager restores the earlier fragment instead.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("title", getString(R.string.feed_list__all_entries));
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, Fragment.instantiate(this, AllEntriesFragment.class.getName(), args))
                    .commit();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Synced after the instance state is restored, so the toggle icon matches whether the
        // drawer is open.
        drawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button to open or close the drawer; any other item falls
        // through to the default handling.
        return drawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // A true return means the fragment handled back itself, so nothing else happens.
        if (fragment instanceof EntryListFragment && ((EntryListFragment) fragment).onBackPressed()) {
            return;
        }
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            closeDrawer();
        } else {
            super.onBackPressed();
        }
    }

}
