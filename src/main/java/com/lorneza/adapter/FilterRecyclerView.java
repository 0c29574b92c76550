package com.lorneza.adapter;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * RecyclerView with an empty-state TextView: the TextView shows while the adapter holds no item
 * and is gone otherwise. Its text comes from showEmptyMessage, which the hosts feed from
 * ItemClickListener.onIndexChanged (no data, or no search result).
 */
public class FilterRecyclerView extends RecyclerView {

    private TextView emptyMsgHolder;

    private final AdapterDataObserver emptyObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyState();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyState();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyState();
        }
    };

    public FilterRecyclerView(Context context) {
        super(context);
    }

    public FilterRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FilterRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter old = getAdapter();
        if (old != null) {
            old.unregisterAdapterDataObserver(emptyObserver);
        }
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(emptyObserver);
        }
        updateEmptyState();
    }

    public void setEmptyMsgHolder(TextView emptyMsgHolder) {
        this.emptyMsgHolder = emptyMsgHolder;
        updateEmptyState();
    }

    public void showEmptyMessage(String message) {
        if (emptyMsgHolder != null) {
            emptyMsgHolder.setText(message);
        }
        updateEmptyState();
    }

    private void updateEmptyState() {
        if (emptyMsgHolder == null) {
            return;
        }
        Adapter adapter = getAdapter();
        boolean empty = adapter != null && adapter.getItemCount() == 0;
        emptyMsgHolder.setVisibility(empty ? View.VISIBLE : View.GONE);
    }
}
