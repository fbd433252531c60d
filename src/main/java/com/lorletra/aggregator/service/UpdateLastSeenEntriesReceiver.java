/*
 * Records the current time as the last-seen update in Preferences on every broadcast it receives,
 * ignoring the intent's contents.
 */
package com.lorletra.aggregator.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorletra.aggregator.Preferences;

public class UpdateLastSeenEntriesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Preferences.setLastSeenUpdate(context, System.currentTimeMillis());
    }

}
