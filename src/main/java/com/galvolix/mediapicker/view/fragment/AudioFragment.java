/*
 * Lists audio rows from a cursor loader in a RecyclerView, with a search box that restarts the
 * loader using the trimmed text as a filter and a swipe-to-refresh that reloads it. A tap hands
 * one path to onMediaSelected. When ARG_MULTI_SELECT is set, long presses toggle selections keyed
 * by the cursor id and open a support action mode whose title shows the count and whose Done item
 * delivers all selected paths. Each finished load swaps the cursor into the adapter and then
 * prunes selections that no longer exist. Views are bound in onCreateView and the first load
 * starts in onActivityCreated, and clearOnResume makes the next onPause or onResume end the mode
 * and empty the search.
 */
package com.galvolix.mediapicker.view.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.query.MediaCursorLoader;
import com.galvolix.mediapicker.util.LinearLayoutManagerWithSmoothScroller;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.mediapicker.view.adapter.AudioAdapter;
import com.galvolix.mediapicker.view.adapter.SelectableAdapter;
import com.galvolix.mediapicker.view.widget.recyclerfastscroll.RecyclerFastScroller;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AudioFragment extends BaseMediaFragment {

    /**
     * Bound in onCreateView; the loader callbacks use it without a null check, while scrollToTop
     * checks for null first.
     */
    RecyclerView recyclerView;
    RecyclerFastScroller fastScroller;
    SwipeRefreshLayout refreshLayout;
    RelativeLayout loadingLayout;
    /**
     * Its trimmed text becomes filter. clearSearch, onResume and onPause empty it, which fires the
     * watcher and reloads with an empty filter whenever one was set.
     */
    EditText searchEdit;

    /**
     * ActionMode for selected items view
     */
    android.support.v7.view.ActionMode actionMode;

    /**
     * Adapter for the audio list
     */
    AudioAdapter adapter;


    /**
     * Reset fragment on return
     */
    private boolean clearOnResume;

    /**
     * Callback for the action mode
     */
    private android.support.v7.view.ActionMode.Callback actionModeCallback = new android.support.v7.view.ActionMode.Callback() {

        // Returning true lets startSupportActionMode go ahead and show the mode with the inflated
        // items.
        @Override
        public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            getActivity()
                    .getMenuInflater().inflate(R.menu.action_mode_menu, menu);

            return true;
        }

        // Returning false reports that the menu was not changed here.
        @Override
        public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu) {
            return false;
        }

        // Done hands back every selected path at once. Items it does not handle return false.
        @Override
        public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item) {
            boolean handled = true;


            if (item.getItemId() == R.id.mpick_action_done) {
                onMediaSelected(adapter.getSelectedPaths());
            } else if (item.getItemId() == R.id.mpick_action_sort) {
                showSortDialog();
            } else {
                handled = false;
            }
            return handled;
        }

        // Runs whenever the mode ends, whether by a finish() call in this class or by the user
        // closing it. It restores the toolbar colors, drops the selection and nulls actionMode so
        // the next long press starts a new mode. isAdded() guards the cast because getActivity()
        // can be null once the fragment is detached.
        @Override
        public void onDestroyActionMode(android.support.v7.view.ActionMode mode) {
            if (isAdded()) {
                ((MediaPickActivity) getActivity()).restoreToolbarColors();
            }
            if (adapter != null)
                adapter.clearSelection();
            actionMode = null;
        }
    };


    /**
     * Filter value to pass to the loader
     */
    private String filter = "";

    /**
     * Callback to the recycler loader
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks =
            new LoaderManager.LoaderCallbacks<Cursor>() {

                // The loading overlay appears only while the adapter is empty, but the list is
                // hidden on every load until onLoadFinished shows it again.
                @Override
                public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    if (adapter == null || adapter.getItemCount() == 0)
                        loadingLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.INVISIBLE);
                    adapter.setLoading(true);
                    // The first load comes from initLoader with null args, giving a null filter.
                    // Later loads come from restartLoader with the current filter under
                    // ARG_FILTER.
                    String filter = args != null ? args.getString("ARG_FILTER") : null;
                    return MediaCursorLoader.newAudioLoader(getActivity(), filter, getSortOrder());
                }

                // Skipped once the fragment is detached, since the views and activity may be gone.
                // The selection is pruned against the new cursor right after the swap, and only
                // then are the loading and refresh indicators cleared.
                @Override
                public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
                    if (isAdded()) {
                        loadingLayout.setVisibility(View.INVISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        adapter.swapCursor(cursor);

                        pruneSelection(cursor);

                        adapter.setLoading(false);
                        refreshLayout.setRefreshing(false);
                    }
                }

                // Drops the cursor when the loader discards it, so the adapter stops reading it.
                @Override
                public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
                    if (isAdded())
                        adapter.swapCursor(null);
                }
            };

    /**
     * Callback for click, long click and play pause
     */
    private SelectableAdapter.SelectionListener itemListener = new SelectableAdapter.SelectionListener() {

        // In multi-select mode a long press toggles the row, shows or hides its mpick_active
        // marker, and starts the action mode on the first selection or finishes it when the count
        // reaches zero. For example, selecting a third row sets the title to "3". Without
        // multi-select it ends any open mode and plays the row through playMedia(1, ...), whose
        // case 1 opens the music player dialog and returns true.
        @Override
        public boolean onItemLongClick(View view, int position) {
            boolean selected = false;
            if (position >= 0) {
                Cursor cursor = adapter.getCursorAt(position);
                if (cursor != null) {

                    // Column 9 is read as the id that keys the selection, column 1 as the path and
                    // column 0 as the name. onIconClick and onItemClick read the same columns.
                    long id = cursor.getLong(9);
                    final String path = cursor.getString(1);
                    final String name = cursor.getString(0);

                    if (isMultiSelectEnabled()) {
                        adapter.toggleSelection(id, path);
                        if (view != null) {
                            selected = adapter.isSelected(id);
                            view.findViewById(R.id.mpick_active).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                        }

                        int selectedCount = adapter.getSelectedCount();
                        if (selectedCount == 0) {
                            if (actionMode != null)
                                actionMode.finish();
                        } else {

                            if (actionMode == null) {
                                actionMode = ((android.support.v7.app.AppCompatActivity) getActivity())
                                        .startSupportActionMode(actionModeCallback);
                            }
                            actionMode
                                    .setTitle(String.valueOf(selectedCount));
                        }
                        // The long press is reported as consumed even when the toggle just
                        // deselected the row.
                        selected = true;
                    } else {
                        if (actionMode != null)
                            actionMode.finish();
                        selected = playMedia(1, path, name);
                    }
                }
            }
            return selected;

        }

        // Plays the row whether or not an action mode is open, so an icon tap never changes the
        // selection.
        @Override
        public void onIconClick(View v, int position) {
            if (position >= 0) {
                Cursor cursor = adapter.getCursorAt(position);
                if (cursor != null) {
                    final String path = cursor.getString(1);
                    final String name = cursor.getString(0);
                    playMedia(1, path, name);
                }
            }
        }

        // While an action mode is open, a tap toggles the row like a long press does. Otherwise
        // the path is delivered at once as a single selection, which also sets clearOnResume
        // through the override below.
        @Override
        public void onItemClick(View view, int position) {
            if (position >= 0) {
                Cursor cursor = adapter.getCursorAt(position);
                if (cursor != null) {
                    final String path = cursor.getString(1);

                    long id = cursor.getLong(9);
                    if (actionMode != null) {
                        adapter.toggleSelection(id, path);
                        if (view != null) {
                            boolean selected = adapter.isSelected(id);
                            view.findViewById(R.id.mpick_active).setVisibility(selected ? View.VISIBLE : View.INVISIBLE);
                        }

                        int selectedCount = adapter.getSelectedCount();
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
        }

    };

    /**
     * If some selected files were deleted, check them and update the action mode or remove the
     * action mode
     * <p>
     */
    private void pruneSelection(Cursor cursor) {
        // An empty selection needs no work. With a filter active, the cursor holds only matching
        // rows, so a missing id would not mean deletion and each selected path is checked on disk
        // instead. Without a filter, ids are compared against the cursor rows.
        if (adapter != null && adapter.getSelectedCount() != 0) {
            //reverse search, if a cached selected file is no longer in the gallery database, than
            //it is deleted, so remove it from the cached selections
            boolean modified = false;
            //Check if the search is active
            if (!TextUtils.isEmpty(filter)) {
                //need more expensive check, check each path again

                Iterator<Long> iterator = adapter.getSelectedIds().iterator();
                modified = false;
                while (iterator.hasNext()) {
                    Long id = iterator.next();
                    String path = adapter.getSelectedPath(id);
                    // A selection counts as gone when its stored path is empty or no file exists
                    // there.
                    if (TextUtils.isEmpty(path) || !new File(path).exists()) {
                        iterator.remove();
                        modified = true;
                    }
                }
            } else { //regular check, check if the cached id is in the cursor
                //no cursor or no rows
                if (cursor == null || !cursor.moveToFirst()) {
                    // With no rows, no selected id can still be listed, so the whole selection
                    // ends here. finish() clears it through onDestroyActionMode, and without a
                    // mode it is cleared directly.
                    if (actionMode != null)
                        actionMode.finish();
                    else
                        adapter.clearSelection();

                    return;
                }
                //create list of all the ids in the cursor
                List<Long> cursorIds = new ArrayList<>();
                do {
                    // For example, rows with ids 4, 7 and 9 give cursorIds [4, 7, 9]. A selected
                    // set {7, 12} then loses 12, leaving a count of 1 and the title "1".
                    // contains() scans the list once per selected id.
                    cursorIds.add(cursor.getLong(9));
                } while (cursor.moveToNext());
                //for each saved cached id (selected)
                Iterator<Long> iterator = adapter.getSelectedIds().iterator();
                modified = false;
                while (iterator.hasNext()) {
                    //if the cached id (selected) is not in the cursor remove the id
                    if (!cursorIds.contains(iterator.next())) {
                        iterator.remove();
                        modified = true;
                    }
                }
            }
            //if some items were changed update the adapter so the selections are rendered correctly
            if (modified) {
                int selectedCount = adapter.getSelectedCount();
                //if there are no more files selected, end the action mode
                if (selectedCount == 0) {
                    // With no action mode open, the selection is cleared directly. Otherwise finish()
                    // is called on the mode, and the mode's onDestroyActionMode callback also clears the
                    // selection.
                    if (actionMode != null)
                        actionMode.finish();
                    else
                        adapter.clearSelection();
                } else {
                    if (actionMode != null)
                        actionMode.setTitle(String.valueOf(selectedCount));
                    // Redraws the rows so removed ids lose their selected marker.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Restarts loader 1 with the current filter. This is the same id that initLoader uses, so the
     * new query replaces the running one and reports to loaderCallbacks. Swipe-to-refresh and
     * onSortChanged call this.
     */
    private void reloadAudio() {
        Bundle bundle = new Bundle();
        bundle.putString("ARG_FILTER", filter);

        getActivity().getSupportLoaderManager().restartLoader(
                1, bundle, loaderCallbacks);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mpick_fragment_audio, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        fastScroller = (RecyclerFastScroller) view.findViewById(R.id.fastscroller);
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh_layout);
        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);
        searchEdit = (EditText) view.findViewById(R.id.ed_search);
        refreshLayout.setColorSchemeColors(android.support.v4.content.ContextCompat.getColor(getActivity(), R.color.mpick_colorAccent));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reloadAudio();
            }
        });

        //Setup the recycler view
        LinearLayoutManager llm = new LinearLayoutManagerWithSmoothScroller(
                getActivity().getApplicationContext());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(llm);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(recyclerView.getContext(),
                llm.getOrientation());
        itemDecoration.setDrawable(
                android.support.v4.content.ContextCompat.getDrawable(getContext(), R.drawable.mpick_inset_video_divider));
        recyclerView.addItemDecoration(itemDecoration);

        //Setup the gallery grid adapter
        int placeHolder = 0;
        // Without arguments or without ARG_PLACE_HOLDER the placeholder is 0. The adapter starts
        // with a null cursor until the first load finishes.
        if (getArguments() != null) {
            placeHolder = getArguments().getInt("ARG_PLACE_HOLDER", 0);
        }
        adapter = new AudioAdapter(getActivity(), null, placeHolder);
        adapter.setEmptyView(view.findViewById(R.id.no_data));
        adapter.setListener(itemListener);
        recyclerView.setAdapter(adapter);

        //Attach the scroller to the recycler view after the adapter is set
        fastScroller.attachRecyclerView(recyclerView);
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Comparing against the trimmed text skips reloads for whitespace-only edits; for
                // example, typing "rock " after "rock" keeps filter "rock". Swipe-to-refresh is
                // enabled only while the filter is empty.
                if (!filter.equals(s.toString().trim())) {
                    filter = s.toString().trim();
                    refreshLayout.setEnabled(TextUtils.isEmpty(filter));
                    Bundle bundle = new Bundle();
                    bundle.putString("ARG_FILTER", filter);
                    getActivity().getSupportLoaderManager().restartLoader(1, bundle, loaderCallbacks);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        return view;
    }

    @Override
    public void onMediaSelected(String... paths) {
        // Set before delegating, so the next onResume() or onPause() ends the action mode and empties the
        // search.
        clearOnResume = true;
        super.onMediaSelected(paths);
    }

    /**
     * Does nothing before onCreateView has bound searchEdit, and the action mode is ended only in
     * that case too. Setting null text fires onTextChanged, which reloads with an empty filter.
     */
    @Override
    public void clearSearch() {
        if (searchEdit != null) {
            if (!TextUtils.isEmpty(searchEdit.getText())) {
                searchEdit.setText(null);
            }
            if (actionMode != null) {
                actionMode.finish();
            }
        }
    }

    /**
     * The base class calls this after its sort dialog stores a new choice. onCreateLoader reads
     * getSortOrder(), so this reload applies the new order.
     */
    @Override
    public void onSortChanged() {
        reloadAudio();
    }

    /**
     * The base class checks for 1 to pick the audio wording in its multi-select hint.
     */
    @Override
    public int getMediaType() {
        return 1;
    }

    /**
     * Makes the base onCreate call setHasOptionsMenu(true), so the base class adds its sort menu
     * to this fragment.
     */
    @Override
    public boolean isMenuEnabled() {
        return true;
    }

    @Override
    public void scrollToTop() {
        if (recyclerView != null && adapter != null) {
            // Scrolls only when the list is visible and adapter.getItemCount() is positive.
            if (recyclerView.getVisibility() == View.VISIBLE && adapter.getItemCount() > 0) {
                recyclerView.scrollToPosition(0);
            }
        }
    }

    /**
     * initLoader reuses a loader with id 1 if one already exists, and forceLoad() makes it query
     * again either way. The null args mean this first query carries no filter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getActivity().getSupportLoaderManager().initLoader(
                1, null, loaderCallbacks).forceLoad();
    }

    /**
     * Finishing the mode also empties the selection through onDestroyActionMode, and emptying the
     * search triggers a reload without a filter.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (clearOnResume) {
            if (actionMode != null) {
                actionMode.finish();
            }
            //clear search text if search is enabled
            if (searchEdit != null && !TextUtils.isEmpty(searchEdit.getText())) {
                searchEdit.setText(null);
            }
            // onResume() resets the flag after one use. onPause() below leaves it set.
            clearOnResume = false;
        }
    }

    /**
     * When a selection was just delivered, the mode and search are cleared as the fragment leaves
     * the foreground, and onResume then repeats the same checks.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (clearOnResume) {
            if (actionMode != null) {
                actionMode.finish();
            }
            if (searchEdit != null && !TextUtils.isEmpty(searchEdit.getText())) {
                searchEdit.setText(null);
            }
        }
    }
}
