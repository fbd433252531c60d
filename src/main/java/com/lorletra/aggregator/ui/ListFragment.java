/*
 * Base for fragments that show a RecyclerView adapter in the layout from getListLayout, with an
 * empty text while the adapter has no items. setAdapter may run before or after onCreateView;
 * whichever runs second attaches the adapter to the list. An observer registered on the adapter
 * re-checks emptiness on full data changes.
 */
package com.lorletra.aggregator.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorletra.aggregator.R;

/**
 * A fragment showing a ListView (R.id.list) of its layout, and its empty text (R.id.empty) while
 * the adapter has no item.
 */
public abstract class ListFragment extends Fragment {

    private ListView listView;
    private TextView emptyTextView;
    private RecyclerView.Adapter adapter;

    /**
     * Only onChanged is overridden, so only full notifications such as notifyDataSetChanged update
     * the empty text.
     */
    private final RecyclerView.AdapterDataObserver emptyObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyText();
        }
    };

    protected abstract int getListLayout();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getListLayout(), container, false);
        listView = (ListView) view.findViewById(R.id.list);
        emptyTextView = (TextView) view.findViewById(R.id.empty);
        if (adapter != null) {
            listView.setAdapter(adapter);
        }
        updateEmptyText();
        return view;
    }

    public void setEmptyText(int resId) {
        // Valid only after onCreateView; before that, emptyTextView is null.
        emptyTextView.setText(resId);
    }

    public void setAdapter(RecyclerView.Adapter adapter) {
        // The old adapter is unregistered first, so a replaced adapter no longer drives the empty
        // text.
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(emptyObserver);
        }
        this.adapter = adapter;
        adapter.registerAdapterDataObserver(emptyObserver);
        if (listView != null) {
            listView.setAdapter(adapter);
        }
        updateEmptyText();
    }

    private void updateEmptyText() {
        // Before onCreateView there is no view to update, and onCreateView repeats the check; with
        // no adapter the empty text stays hidden.
        if (emptyTextView != null) {
            emptyTextView.setVisibility(adapter != null && adapter.getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

}
