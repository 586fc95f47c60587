/*
 * Lists videos from a cursor loader in a RecyclerView, with search filtering, swipe-to-refresh,
 * sorting, layout switching and multi-select through a support action mode. The loader uses id 2.
 * onActivityCreated starts it, and it is restarted with the current filter whenever the search
 * text, a refresh or the sort order changes. onLoadFinished swaps the new cursor into the adapter
 * and then prunes stale selections through updateSelection. A tap picks a single video, or toggles
 * it while the action mode is open. A long press either starts multi-select or plays the video.
 * Picks go through onMediaSelected, which sets selectionPending so that the next onPause and
 * onResume close the action mode and clear the search.
 */
package com.galvolix.mediapicker.view.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.query.MediaCursorLoader;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.mediapicker.view.adapter.SelectableAdapter;
import com.galvolix.mediapicker.view.adapter.VideoAdapter;
import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class VideosFragment extends BaseMediaFragment {
    /* Props */
    RecyclerFastScroller fastScroller;
    /**
     * These view fields and the adapter are assigned in onCreateView and stay null before it runs.
     */
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;
    RelativeLayout loadingLayout;
    EditText searchEdit;
    VideoAdapter adapter;
    /**
     * Non-null only while multi-select is active; every handler tests this field to decide between
     * picking and toggling.
     */
    ActionMode actionMode;
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The menu provides a done action, which returns every selected path, and a sort
            // action.
            getActivity().getMenuInflater().inflate(R.menu.action_mode_menu, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false means the action menu is not changed after it is created.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            boolean result = false;
            if (item.getItemId() == R.id.mpick_action_done) {
                onMediaSelected(adapter.getSelectedPaths());
                result = true;
            } else if (item.getItemId() == R.id.mpick_action_sort) {
                showSortDialog();
                result = true;
            }
            return result;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Guarded because the action mode can end after the fragment has detached, and
            // getActivity() returns null at that point.
            if (isAdded()) {
                ((MediaPickActivity) getActivity()).restoreToolbarColors();
            }
            if (adapter != null) adapter.clearSelection();
            // Resetting to null puts taps back into single-pick mode; the next long press then
            // starts a fresh action mode.
            actionMode = null;
        }
    };
    private boolean selectionPending;
    // cursor columns: 0 = name, 4 = file path, 9 = media id
    private SelectableAdapter.SelectionListener itemListener = new SelectableAdapter.SelectionListener() {

        @Override
        public void onItemClick(View view, int position) {
            // Negative positions, such as the -1 that RecyclerView reports when it has no
            // position, are ignored.
            if (position < 0) return;
            Cursor item = adapter.getCursorAt(position);
            if (item != null) {
                String path = item.getString(4);
                long mediaId = item.getLong(9);
                if (actionMode != null) {
                    adapter.toggleSelection(mediaId, path);
                    if (view != null) {
                        // Only this row's check overlay is updated, so the whole adapter does not
                        // need to rebind.
                        view.findViewById(R.id.mpick_active).setVisibility(adapter.isSelected(mediaId) ? View.VISIBLE : View.INVISIBLE);
                    }
                    int selectedCount = adapter.getSelectedCount();
                    // Removing the last selected item ends the action mode, and
                    // onDestroyActionMode then clears the selection. For example, going from 1 to
                    // 0 selected closes the mode, while going from 2 to 3 sets the title to "3".
                    if (selectedCount == 0) {
                        actionMode.finish();
                    } else {
                        actionMode.setTitle(String.valueOf(selectedCount));
                    }

                } else {
                    onMediaSelected(path);
                }
            }
        }

        @Override
        public boolean onItemLongClick(View view, int position) {
            boolean result = false;
            if (position < 0) return result;
            Cursor item = adapter.getCursorAt(position);
            if (item != null) {
                long mediaId = item.getLong(9);
                String path = item.getString(4);
                String name = item.getString(0);
                if (isMultiSelectEnabled()) {
                    adapter.toggleSelection(mediaId, path);
                    int selectedCount = adapter.getSelectedCount();
                    if (view != null) {
                        view.findViewById(R.id.mpick_active).setVisibility(adapter.isSelected(mediaId) ? View.VISIBLE : View.INVISIBLE);
                    }
                    if (selectedCount == 0) {
                        if (actionMode != null)
                            actionMode.finish();
                    } else {
                        if (actionMode == null) {
                            // The first long press starts the action mode and later long presses
                            // reuse it. The title always shows the current count.
                            actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionModeCallback);
                        }
                        actionMode.setTitle(String.valueOf(selectedCount));
                    }
                    result = true;
                } else {
                    if (actionMode != null) {
                        actionMode.finish();
                    }
                    // Without multi-select, any open action mode is closed first. The long press
                    // counts as consumed only if playMedia reports true.
                    result = playMedia(0, path, name);
                }
            }
            return result;
        }

        @Override
        public void onIconClick(View view, int position) {
            if (position < 0) return;
            Cursor item = adapter.getCursorAt(position);
            if (item != null) {
                String path = item.getString(4);
                String name = item.getString(0);
                // A tap on the icon plays the video even while the action mode is open. The 0
                // passed here is the same value getMediaType returns.
                playMedia(0, path, name);
            }
        }

    };
    /**
     * Holds the trimmed current search text, where an empty string means no search. It is shared
     * by the text watcher, reloadVideos and updateSelection.
     */
    private String filter = "";
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // The full-screen loading view appears only when there are no rows yet, but the list
            // is hidden for every load.
            if (adapter == null || adapter.getItemCount() == 0) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            recyclerView.setVisibility(View.INVISIBLE);
            adapter.setLoading(true);
            // This local variable shadows the field. When args is null, as in the initLoader call,
            // the loader gets no filter.
            String filter = null;
            if (args != null) {
                filter = args.getString("ARG_FILTER");
            }
            return MediaCursorLoader.newVideoLoader(getActivity(), filter, getSortOrder());
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Results that arrive after the fragment has detached are dropped, so the views are
            // not touched.
            if (isAdded()) {

                loadingLayout.setVisibility(View.INVISIBLE);
                recyclerView.setVisibility(View.VISIBLE);

                adapter.swapCursor(data);
                // The selection is checked against the new cursor only after the swap, so rows
                // that disappeared can lose their check marks.
                updateSelection(data);
                adapter.setLoading(false);
                Log.i("onLoadFinishedCalled", "true" );
                // Stops the swipe spinner after every load, whatever started the load.
                refreshLayout.setRefreshing(false);
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            if (isAdded()) {
                // Drops the adapter's reference to the cursor that the loader is about to release.
                adapter.swapCursor(null);
            }
        }

    };

    /**
     * Checks current selected items to see if they are still exists in new cursor
     *
     * @param cursor db cursor
     */
    private void updateSelection(Cursor cursor) {
        // Does nothing when nothing is selected.
        if (adapter != null && adapter.getSelectedCount() != 0) {

            // checking files exists on system
            boolean selectionChanged = false;
            // While a search is active, a selected item is kept as long as its file still exists
            // on disk, rather than being checked against the cursor.
            if (!TextUtils.isEmpty(filter)) {
                Iterator<Long> iterator = adapter.getSelectedIds().iterator();
                while (iterator.hasNext()) {
                    Long id = iterator.next();
                    String path = adapter.getSelectedPath(id);
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        iterator.remove();
                        selectionChanged = true;
                    }
                }
            } else if (cursor != null && cursor.moveToFirst()) {

                // Collects the media id of every row. List.contains is linear, so the check below
                // costs selected items times rows.
                List<Long> currentIDs = new ArrayList<>();
                do {
                    currentIDs.add(cursor.getLong(9));
                } while (cursor.moveToNext());


                // checking if media exists in gallery
                Iterator<Long> iterator = adapter.getSelectedIds().iterator();
                while (iterator.hasNext()) {
                    Long id = iterator.next();
                    if (!currentIDs.contains(id)) {
                        iterator.remove();
                        selectionChanged = true;
                    }
                }
            } else {
                // Here no filter is set and the cursor is null or empty, so no selection can still
                // be valid. Finishing the action mode clears the selection through
                // onDestroyActionMode; without an action mode, the selection is cleared directly.
                if (actionMode != null) {
                    actionMode.finish();
                } else {
                    adapter.clearSelection();
                }
                return;
            }

            // For example, if 3 items are selected and 1 is gone, the title becomes "2" and the
            // list redraws its check marks. If all 3 are gone, the action mode ends.
            if (selectionChanged) {
                int selectedCount = adapter.getSelectedCount();
                if (selectedCount == 0) {
                    if (actionMode != null) {
                        actionMode.finish();
                    } else {
                        adapter.clearSelection();
                    }
                } else {
                    if (actionMode != null) {
                        actionMode.setTitle(String.valueOf(selectedCount));
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onMediaSelected(String... paths) {
        // Set before delegating so that the next onPause and onResume reset the action mode and
        // the search.
        selectionPending = true;
        super.onMediaSelected(paths);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mpick_fragment_videos, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        fastScroller = (RecyclerFastScroller) view.findViewById(R.id.fastscroller);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);
        searchEdit = (EditText) view.findViewById(R.id.ed_search);
        // Starts with a null cursor; rows appear once the first load delivers one.
        adapter = new VideoAdapter(getActivity(), null);
        adapter.setEmptyView(view.findViewById(R.id.no_data));
        adapter.setListener(itemListener);
        refreshLayout.setColorSchemeColors(ContextCompat.getColor(getActivity(), R.color.mpick_colorAccent));
        refreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        reloadVideos();
                    }
                }
        );

        recyclerView.setHasFixedSize(true);
        // Runs before any load starts, so the adapter is not yet loading and the layout is
        // applied.
        changeLayout(0);

        fastScroller.attachRecyclerView(recyclerView);

        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Comparing trimmed text means that adding or removing surrounding spaces does not
                // restart the loader.
                if (!filter.equals(s.toString().trim())) {
                    filter = s.toString().trim();
                    refreshLayout.setEnabled(TextUtils.isEmpty(filter));   // disable swipe to refresh for search
                    final Bundle loaderArgs = new Bundle();
                    loaderArgs.putString("ARG_FILTER", filter);
                    // Loader id 2 must match the id used in onActivityCreated and
                    // reloadVideos.
                    getActivity().getSupportLoaderManager().restartLoader(2, loaderArgs, loaderCallbacks);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }


        });

        return view;
    }

    @Override
    public void clearSearch() {
        if (searchEdit != null) {

            // Clearing non-empty text fires onTextChanged, which restarts the loader with an empty
            // filter.
            if (!TextUtils.isEmpty(searchEdit.getText())) {
                searchEdit.setText(null);
            }

            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    @Override
    public void onSortChanged() {
        reloadVideos();
    }

    @Override
    public int getMediaType() {
        return 0;
    }


    @Override
    public boolean isMenuEnabled() {
        return true;
    }


    /**
     * Scrolls list to top
     */
    @Override
    public void scrollToTop() {
        if (recyclerView != null && adapter != null) {
            // Skipped while a load has the list hidden or when there are no rows.
            if (recyclerView.getVisibility() == View.VISIBLE && adapter.getItemCount() > 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // forceLoad starts the query right away. The null args mean this first load runs without a
        // filter.
        getActivity().getSupportLoaderManager().initLoader(2, null, loaderCallbacks).forceLoad();
        setLayoutToggleVisible(true);
    }

    private void reloadVideos() {
        final Bundle loaderArgs = new Bundle();
        loaderArgs.putString("ARG_FILTER", filter);
        // Restarting with the current filter keeps an active search in effect across refreshes and
        // sort changes.
        getActivity().getSupportLoaderManager().restartLoader(2, loaderArgs, loaderCallbacks);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After a pick, returning to this screen closes multi-select and empties the search, then
        // lowers the flag so this runs only once.
        if (selectionPending) {
            if (actionMode != null) {
                actionMode.finish();
            }
            if (searchEdit != null && !TextUtils.isEmpty(searchEdit.getText())) {
                searchEdit.setText(null);
            }
            selectionPending = false;
        }
    }

    @Override
    public boolean changeLayout(int type) {
        // Returns false and leaves the layout unchanged while a load is in progress.
        if (adapter != null && !adapter.isLoading()) {
            adapter.setLayout(recyclerView, type);
            return true;
        }
        return false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Does the same cleanup as onResume but leaves the flag set, so the following onResume
        // repeats it and then clears the flag.
        if (selectionPending) {
            if (actionMode != null) {
                actionMode.finish();
            }
            if (searchEdit != null && !TextUtils.isEmpty(searchEdit.getText())) {
                searchEdit.setText(null);
            }
        }
    }

}
