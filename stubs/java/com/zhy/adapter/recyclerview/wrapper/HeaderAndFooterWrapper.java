// Stand-in for the RecyclerView adapter library's HeaderAndFooterWrapper
// (com.zhy.adapter.recyclerview.wrapper), which no registry here serves.
package com.zhy.adapter.recyclerview.wrapper;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Wraps an adapter so header and footer rows can go around its rows. No caller adds any, so the
 * wrapper shows the inner adapter's rows at the same positions; notify the wrapper on changes.
 */
public class HeaderAndFooterWrapper extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final RecyclerView.Adapter innerAdapter;

    public HeaderAndFooterWrapper(RecyclerView.Adapter adapter) {
        innerAdapter = adapter;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return innerAdapter.onCreateViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        innerAdapter.onBindViewHolder(holder, position);
    }

    @Override
    public int getItemViewType(int position) {
        return innerAdapter.getItemViewType(position);
    }

    @Override
    public int getItemCount() {
        // Only the inner rows are counted, since this stub can hold no headers or footers; the
        // library's wrapper adds both counts to the inner count.
        return innerAdapter.getItemCount();
    }
}
