/*
 * Robolectric tests of the picker's video tab, run against a fake media store. Each test fills
 * TestMediaStore rows, launches MediaPickActivity and takes its VideosFragment. It then waits with
 * awaitRows until loading is over and the RecyclerView has laid out the expected rows, and drives
 * real widgets: the search field, menu items, the sort dialog, clicks and long clicks on row
 * views, and the swipe-refresh listener. Results are read back from started intents, the activity
 * result, the action mode title and the bar colours. Rows added after launch reach the list only
 * through a refresh.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.TestMediaStore;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.videoplayer.player.VideoPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import static com.galvolix.mediapicker.TestMediaStore.fragment;
import static com.galvolix.mediapicker.TestMediaStore.launch;
import static com.galvolix.mediapicker.TestMediaStore.rowTexts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideosFragmentTest {
    /**
     * A fresh fake store for each test; add returns the row id that delete later takes.
     */
    private TestMediaStore store;

    @Before
    public void setUp() {
        store = TestMediaStore.register();
    }

    /**
     * Waits on three things: loading has finished, the adapter count matches and the laid-out
     * child count matches. The tests call getChildAt right after, and the adapter count alone can
     * match before layout has run.
     */
    private static void awaitRows(final VideosFragment f, final int rows) throws Exception {
        TestMediaStore.waitFor(() -> !f.adapter.isLoading() && f.adapter.getItemCount() == rows
                && f.recyclerView.getChildCount() == rows);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Takes the listener from the SwipeRefreshLayout's private mListener field and calls onRefresh
     * directly. This is the same path a pull gesture ends in, without any touch events.
     */
    private static void refresh(VideosFragment f) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(f.refreshLayout, "mListener")).onRefresh();
    }

    /**
     * Resolves the colour resource to its ARGB int so it can be compared with ColorDrawable and
     * status bar colours.
     */
    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    @Test
    public void videoTabListsSearchesSortsSwitchesLayoutRefreshesAndHandsThePathOn() throws Exception {
        // Rows are added as Beach, city_walk, Alps, and the list shows them in reverse, so the
        // last one added comes first.
        store.add("video", "Beach", "/sdcard/beach.mp4", 2048, 65_000, null);
        // 3 << 20 is 3,145,728 bytes, shown as "3.0 MB"; 3,723,000 ms is 1 h 2 min 3 s, shown as
        // "1:02:03". The null title makes the row fall back to "city_walk".
        store.add("video", null, "/sdcard/Movies/city_walk.mp4", 3 << 20, 3_723_000, null);
        store.add("video", "Alps", "/sdcard/alps.mp4", 1000, 5_000, null);
        MediaPickActivity activity = launch(MediaPickActivity.class,
                MediaPickActivity.createIntent(RuntimeEnvironment.getApplication(), 0, 0, Activity.class, "banner"));
        VideosFragment f = fragment(activity, VideosFragment.class);
        awaitRows(f, 3);
        // newest first; a row without a title shows the file's base name
        assertEquals(asList("Alps", "city_walk", "Beach"), rowTexts(f.recyclerView, R.id.video_title));
        assertEquals("3.0 MB", text(f.recyclerView.getChildAt(1), R.id.video_size));
        assertEquals("1:02:03", text(f.recyclerView.getChildAt(1), R.id.video_duration));

        // "bea" matches "Beach" despite the capital letter, and clearing the text with null brings
        // back all three rows.
        f.searchEdit.setText("bea");
        awaitRows(f, 1);
        assertEquals(asList("Beach"), rowTexts(f.recyclerView, R.id.video_title));
        f.searchEdit.setText(null);
        awaitRows(f, 3);

        // Opens the sort dialog and picks its third entry; the rows then read Beach, Alps,
        // city_walk.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.mpick_action_sort));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 2, 2);
        awaitRows(f, 3);
        assertEquals(asList("Beach", "Alps", "city_walk"), rowTexts(f.recyclerView, R.id.video_title));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.mpick_action_change_layout));
        assertTrue(f.recyclerView.getLayoutManager() instanceof GridLayoutManager);
        // asking for the grid again keeps it
        assertTrue(f.changeLayout(1));
        assertTrue(f.recyclerView.getLayoutManager() instanceof GridLayoutManager);

        // Dunes is the newest row, so after the refresh it is row 0.
        store.add("video", "Dunes", "/sdcard/dunes.mp4", 1, 1, null);
        refresh(f);
        awaitRows(f, 4);
        View first = f.recyclerView.getChildAt(0);
        assertEquals("Dunes", text(first, R.id.video_title));

        // A long click opens VideoPlayer on the row's path, and a plain click hands the path as
        // intent data to the target class given to createIntent. getNextStartedActivity removes
        // each intent it returns, so each read sees only the start just made.
        first.performLongClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals("/sdcard/dunes.mp4", player.getStringExtra("ARG_PATH"));

        first.performClick();
        Intent target = shadowOf(activity).getNextStartedActivity();
        assertEquals(Activity.class.getName(), target.getComponent().getClassName());
        assertEquals("/sdcard/dunes.mp4", target.getDataString());
        assertTrue(target.getBooleanExtra("ARG_RETURN_DATA", false));
    }

    @Test
    public void multiSelectCountsTogglesColoursTheBarsAndReturnsEveryPath() throws Exception {
        store.add("video", "One", "/sdcard/one.mp4", 1, 1, null);
        store.add("video", "Two", "/sdcard/two.mp4", 1, 1, null);
        MediaPickActivity activity = launch(MediaPickActivity.class, MediaPickActivity.createIntentWithOptions(
                RuntimeEnvironment.getApplication(), 0, 0, null, true, null));
        VideosFragment f = fragment(activity, VideosFragment.class);
        awaitRows(f, 2);

        // Before anything is selected, the multiselect item shows a hint dialog whose message
        // names videos.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.mpick_action_multiselect));
        TextView hint = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(hint.getText().toString(), hint.getText().toString().contains("video"));

        // The list is newest first, so row 0 is Two and row 1 is One.
        View two = f.recyclerView.getChildAt(0);
        View one = f.recyclerView.getChildAt(1);
        // The long click starts the action mode with Two selected. Each click on One then toggles
        // it: the title counts the selection (2, then 1), and mpick_active shows whether One is
        // selected.
        assertTrue(two.performLongClick());
        one.performClick();
        assertEquals("2", f.actionMode.getTitle().toString());
        one.performClick();
        assertEquals("1", f.actionMode.getTitle().toString());
        assertEquals(View.INVISIBLE, one.findViewById(R.id.mpick_active).getVisibility());
        one.performClick();
        assertEquals(View.VISIBLE, one.findViewById(R.id.mpick_active).getVisibility());

        View tabs = activity.findViewById(R.id.tabs);
        // Advances the main looper clock by 400 ms so the timed colour change of the tabs and
        // status bar has run before the colours are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(color(R.color.mpick_actionModeColorPrimary), ((ColorDrawable) tabs.getBackground()).getColor());
        assertEquals(color(R.color.mpick_actionModeColorPrimaryDark), activity.getWindow().getStatusBarColor());

        // The paths come back in selection order: Two was selected first and One was reselected
        // last.
        f.actionMode.getMenu().performIdentifierAction(R.id.mpick_action_done, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(asList("/sdcard/two.mp4", "/sdcard/one.mp4"),
                shadowOf(activity).getResultIntent().getStringArrayListExtra("data"));

        // Ending the action mode restores the normal primary colours after the same 400 ms.
        f.actionMode.finish();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(color(R.color.mpick_colorPrimary), ((ColorDrawable) tabs.getBackground()).getColor());
        assertEquals(color(R.color.mpick_colorPrimaryDark), activity.getWindow().getStatusBarColor());
    }

    @Test
    public void refreshDropsSelectedVideosThatLeftTheStore() throws Exception {
        // Gone is older, so it sits at row 1 below Kept; both are selected before Gone is deleted
        // from the store.
        long gone = store.add("video", "Gone", "/sdcard/gone.mp4", 1, 1, null);
        store.add("video", "Kept", "/sdcard/kept.mp4", 1, 1, null);
        MediaPickActivity activity = launch(MediaPickActivity.class, MediaPickActivity.createIntentWithOptions(
                RuntimeEnvironment.getApplication(), 0, 0, null, true, null));
        VideosFragment f = fragment(activity, VideosFragment.class);
        awaitRows(f, 2);
        f.recyclerView.getChildAt(0).performLongClick();
        f.recyclerView.getChildAt(1).performClick();

        store.delete("video", gone);
        refresh(f);
        awaitRows(f, 1);
        // The refresh drops the vanished row from the selection, so the count falls to 1 and only
        // Kept's path is returned.
        assertEquals("1", f.actionMode.getTitle().toString());
        f.actionMode.getMenu().performIdentifierAction(R.id.mpick_action_done, 0);
        assertEquals(asList("/sdcard/kept.mp4"), shadowOf(activity).getResultIntent().getStringArrayListExtra("data"));
    }
}
