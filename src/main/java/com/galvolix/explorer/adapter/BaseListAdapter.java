/*
 * A generic BaseAdapter over a replaceable list. getView calls newView only when no recycled row
 * is passed in and always calls bindView afterwards, so subclasses must reset every field of a row
 * inside bindView.
 */
package com.galvolix.explorer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    private List<T> items;
    private Context context;

    BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Passing null empties the list and the view, since getCount then returns 0.
     */
    public void setItems(List<T> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public T getItem(int position) {
        // An index past the end gives null, not an exception; a negative one still throws from the
        // list.
        return items != null && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = newView(context, position, parent);
        }
        bindView(view, context, getItem(position));
        return view;
    }

    public abstract View newView(Context context, int position, ViewGroup parent);

    public abstract void bindView(View view, Context context, T item);
}
