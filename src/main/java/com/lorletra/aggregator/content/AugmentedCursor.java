package com.lorletra.aggregator.content;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.os.Bundle;

/**
 * A cursor whose extras are a writable Bundle of its own, so the provider can add values that
 * belong to the whole result.
 */
public class AugmentedCursor extends CursorWrapper {

    private final Bundle extras = new Bundle();

    public AugmentedCursor(Cursor cursor) {
        super(cursor);
    }

    @Override
    public Bundle getExtras() {
        return extras;
    }

}
