/*
 * Opens a link by asking the system for an activity that can view its parsed URI.
 */
package com.lorletra.aggregator.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class BrowserHelper {

    private BrowserHelper() {
    }

    public static void open(Activity activity, String link) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

}
