package com.lorletra.aggregator;

import android.app.Activity;
import android.content.Intent;

public final class SharingUtils {

    private SharingUtils() {
    }

    /**
     * Offers the link, with the title as subject, to the apps that can send text.
     */
    public static void shareLink(Activity activity, String link, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, link)
                .putExtra(Intent.EXTRA_SUBJECT, title);
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share__title)));
    }

}
