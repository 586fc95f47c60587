package com.galvolix.mediapicker.view.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.galvolix.mediapicker.R;
import com.galvolix.musicplayerdialog.MusicPlayerDialog;
import com.galvolix.videoplayer.player.VideoPlayer;

/**
 * Base media frgament for the media picker
 */
public abstract class BaseMediaFragment extends Fragment {

    /**
     * Set in onAttach(Context) and only read in onMediaSelected.
     */
    private OnMediaClickListener listener;
    private int sortOrder;
    // 0 = list, 1 = grid
    private int layoutMode = 0;
    private boolean layoutToggleVisible = false;

    /**
     * Returns false only when getActivity() is null. It returns true even when the alert is skipped because
     * the host is finishing.
     */
    private boolean showMultiSelectHint() {
        if (getActivity() == null) {
            return false;
        }

        android.support.v7.app.AlertDialog alert = new android.support.v7.app.AlertDialog.Builder(getActivity())
                .setTitle(R.string.mpick_multiselect_hint_alert_title)
                .setMessage(getString(R.string.mpick_multiselect_hint_alert_message,
                        getString(getMediaType() == 1 ?
                                R.string.mpick_multi_select_action_audio_txt : R.string.mpick_multi_select_action_video_txt)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        if (!getActivity().isFinishing()) {
            alert.show();
        }
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        //Check if the calling activity implemented the click listener
        try {
            // The host must implement OnMediaClickListener. Otherwise attaching fails with a
            // ClassCastException naming the host.
            listener = (OnMediaClickListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnMediaClickListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(isMenuEnabled());
    }

    public interface OnMediaClickListener {
        /**
         * Callback method when someone clicks on an audio, video or photo
         * may return multiple media if the multi selection mode is activated
         *
         * @param paths the absolute path of the media showing the media picker
         */
        void onMediaSelected(String... paths);
    }

    /**
     * Whether this fragment adds its options to the menu
     *
     * @return If the options menu is enabled
     */
    public abstract boolean isMenuEnabled();

    /**
     * Whether or not the media picker is in multiselect mode
     *
     * @return If multi mode was enabled
     */
    public boolean isMultiSelectEnabled() {
        Bundle args = getArguments();
        return args != null && args.getBoolean("ARG_MULTI_SELECT", false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        //Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.media_sort_menu, menu);
        // The multi-select item is shown only when "ARG_MULTI_SELECT" is true in the arguments.
        menu.findItem(R.id.mpick_action_multiselect).setVisible(isMultiSelectEnabled());
        if (menu.findItem(R.id.mpick_action_change_layout) != null) {
            // The title and icon name the layout a tap switches to: list mode 0 offers grid, grid
            // mode 1 offers list.
            menu.findItem(R.id.mpick_action_change_layout).setTitle(
                    layoutMode == 0 ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
            menu.findItem(R.id.mpick_action_change_layout).setIcon(layoutMode == 0 ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.findItem(R.id.mpick_action_change_layout).setVisible(layoutToggleVisible);
        if (menu.findItem(R.id.mpick_action_change_layout) != null) {
            menu.findItem(R.id.mpick_action_change_layout).setTitle(
                    layoutMode == 0 ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
            menu.findItem(R.id.mpick_action_change_layout).setIcon(layoutMode == 0 ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
        }
    }

    public void setLayoutToggleVisible(boolean visible) {
        // supportInvalidateOptionsMenu() is called only when visibility actually changes.
        if (layoutToggleVisible != visible) {
            layoutToggleVisible = visible;
            getActivity().supportInvalidateOptionsMenu();
        }
    }

    /**
     * Notify listeners that an item was selected and pass her the list of selected items
     *
     * @param selectedMedia Path to the selected media, possible an array if the multiselection
     *                      was enabled
     */
    public void onMediaSelected(String... selectedMedia) {
        // With no listener attached, the selection is dropped silently.
        if (listener != null) {
            listener.onMediaSelected(selectedMedia);
        }
    }

    boolean playMedia(int dataType, String path, String title) {
        // 0 starts VideoPlayer and 1 opens MusicPlayerDialog. Any other type plays nothing and
        // returns false.
        switch (dataType) {
            case 0:
                VideoPlayer.start(getActivity(), path, title);
                break;
            case 1:
                MusicPlayerDialog.newInstance(getActivity(), path);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasHandled = true;
        if (item.getItemId() == R.id.mpick_action_sort) {
            showSortDialog();
        } else if (item.getItemId() == R.id.mpick_action_multiselect) {
            wasHandled = showMultiSelectHint();
        } else if (item.getItemId() == R.id.mpick_action_change_layout) {
            // layoutMode flips only when changeLayout accepts the new mode. Example: from 0,
            // newLayout is 1 and the item then offers list.
            int newLayout = layoutMode == 0 ? 1 : 0;
            wasHandled = changeLayout(newLayout);
            if (wasHandled) {
                layoutMode = newLayout;
                item.setTitle(layoutMode == 0 ? getString(R.string.mpick_change_layout_grid) : getString(R.string.mpick_change_layout_list));
                item.setIcon(layoutMode == 0 ? R.drawable.ic_action_grid : R.drawable.ic_action_list);
            }
        } else {
            wasHandled = super.onOptionsItemSelected(item);
        }
        return wasHandled;
    }

    public void clearSearch() {

    }

    public void scrollToTop() {

    }

    /**
     * Subclasses return false to refuse a layout. This default always accepts.
     */
    public boolean changeLayout(int newLayout) {
        return true;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public void onSortChanged() {
    }

    public void showSortDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity(),
                android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);

        // The checked option is the current sortOrder, which starts at 0 and so preselects the
        // first option.
        builder.setSingleChoiceItems(getResources().getStringArray(R.array.mpick_sort_options), sortOrder, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // sortOrder is stored before onSortChanged, so a reload through getSortOrder sees
                // the new choice.
                sortOrder = which;
                onSortChanged();
            }
        }).setTitle(R.string.mpick_sort).setCancelable(true);

        android.support.v7.app.AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * -1 is the default for subclasses that don't report a type.
     */
    public int getMediaType() {
        return -1;
    }
}
