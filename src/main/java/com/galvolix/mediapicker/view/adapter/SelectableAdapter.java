/*
 * Base for cursor-backed RecyclerView adapters. It maps positions to cursor rows, keeps the
 * selected ids with their paths in selection order, and toggles an empty view from the row count
 * and a loading flag. Subclasses only bind the row the cursor is moved to. Selection changes other
 * than clearing do not notify the list, so callers refresh the rows they change.
 */
package com.galvolix.mediapicker.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Cursor-backed adapter that keeps a selection of media id to file path, shows an empty view when
 * there are no rows and carries a loading flag.
 */
public abstract class SelectableAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Not owned: swapCursor hands the old one back instead of closing it.
     */
    private Cursor cursor;
    /**
     * Selected ids in selection order, each with the path it was selected with.
     */
    private final Map<Long, String> selection = new LinkedHashMap<>();
    private View emptyView;
    private SelectionListener listener;
    private boolean loading;

    public SelectableAdapter(Context context, Cursor cursor) {
        this.context = context;
        this.cursor = cursor;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Binds the row the cursor is moved to.
     */
    public abstract void bindView(RecyclerView.ViewHolder holder, Cursor cursor);

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Binding is skipped when the position has no row, for example after the cursor shrank.
        Cursor row = getCursorAt(position);
        if (row != null) {
            bindView(holder, row);
        }
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * Replaces the cursor and returns the old one; the loader that made it closes it.
     */
    public Cursor swapCursor(Cursor newCursor) {
        Cursor oldCursor = cursor;
        cursor = newCursor;
        notifyDataSetChanged();
        // Runs after the new cursor is assigned, because the empty view reads getItemCount.
        updateEmptyView();
        return oldCursor;
    }

    /**
     * @return the cursor moved to {@code position}, or null when there is no such row
     */
    public Cursor getCursorAt(int position) {
        // moveToPosition returns false for an out-of-range position, which maps to null here.
        return cursor != null && cursor.moveToPosition(position) ? cursor : null;
    }

    public boolean isSelected(long id) {
        return selection.containsKey(id);
    }

    /**
     * If the id is selected, remove returns its stored path and the id is deselected; otherwise
     * the id is added with this path. Nothing is notified; the caller refreshes the row.
     */
    public void toggleSelection(long id, String path) {
        if (selection.remove(id) == null) {
            selection.put(id, path);
        }
    }

    public int getSelectedCount() {
        return selection.size();
    }

    /**
     * The live set of selected ids: removing through its iterator deselects.
     */
    public Set<Long> getSelectedIds() {
        return selection.keySet();
    }

    public String getSelectedPath(Long id) {
        return selection.get(id);
    }

    /**
     * @return the paths of the selected items, in the order they were selected
     */
    public String[] getSelectedPaths() {
        // The LinkedHashMap keeps insertion order. An id deselected and then selected again moves
        // to the end.
        return selection.values().toArray(new String[0]);
    }

    public void clearSelection() {
        // Every row is notified so that all the marks shown disappear.
        selection.clear();
        notifyDataSetChanged();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
        updateEmptyView();
    }

    public boolean isLoading() {
        return loading;
    }

    private void updateEmptyView() {
        // Shown only once a load has finished without rows.
        if (emptyView != null) {
            // Example: with 0 rows it stays hidden while loading, and it shows once
            // setLoading(false) is called.
            emptyView.setVisibility(!loading && getItemCount() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    public SelectionListener getListener() {
        return listener;
    }

    public void setListener(SelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Clicks on a row; {@code view} is the row's root, which holds the selection mark.
     */
    public interface SelectionListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);

        void onIconClick(View view, int position);
    }
}
