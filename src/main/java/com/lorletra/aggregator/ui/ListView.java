package com.lorletra.aggregator.ui;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A vertical list: a RecyclerView with its own LinearLayoutManager.
 */
public class ListView extends RecyclerView {

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
    }

}
