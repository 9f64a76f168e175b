/*
 * Backs list views with a list the caller supplies, which the adapter keeps and edits in place,
 * and uses positions as item ids. setItems and addItems change that same list and then call
 * notifyDataSetChanged so attached views redraw.
 */
package com.wellenor.android.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * List adapter over a list of items that can be replaced or extended; both refresh the list.
 */
public abstract class MyBaseAdapter<T> extends BaseAdapter {

    protected Context context;
    /**
     * Changed in place, so the caller's list must be mutable and shows the changes.
     */
    private List<T> items;

    public MyBaseAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setItems(List<T> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void addItems(List<T> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
