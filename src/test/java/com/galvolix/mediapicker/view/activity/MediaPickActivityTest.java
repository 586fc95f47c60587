/*
 * Tests MediaPickActivity's storage permission flow and its tabs against TestMediaStore. Without
 * the permission the pager gets no adapter. A rationale dialog comes first, and after a denial a
 * dialog offers to ask again or to end the activity. A grant fills the pager. The tab test checks
 * that tapping another tab switches pages and empties the search box, while tapping the current
 * tab again scrolls its list to the top.
 */
package com.galvolix.mediapicker.view.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.TestMediaStore;
import com.galvolix.mediapicker.view.fragment.VideosFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.galvolix.mediapicker.TestMediaStore.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaPickActivityTest {
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE};

    /**
     * Denies storage, marks the rationale as due, then launches with 1 as the second createIntent
     * argument, which the assertions below tie to the audio picker.
     */
    private static MediaPickActivity launchWithoutPermission() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).denyPermissions(STORAGE);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        return launch(MediaPickActivity.class, MediaPickActivity.createIntent(app, 1, 0, null, null));
    }

    private static void answer(MediaPickActivity activity, int result, int button) {
        // Feeds the answer straight to the activity with request code 1, as if the system dialog
        // had returned it.
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{result});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.mpick_storage_permission_not_granted), shadowOf(dialog).getMessage());
        // Clicking runs the button's handler, and idling lets the work it posts finish.
        dialog.getButton(button).performClick();
        TestMediaStore.idle();
    }

    @Test
    public void pagerWaitsForStoragePermissionAndTheDenialOffersTryAgainOrCancel() {
        TestMediaStore.register();
        MediaPickActivity activity = launchWithoutPermission();
        ViewPager pager = activity.findViewById(R.id.pager);
        assertNull(pager.getAdapter());
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        // The rationale names the kind of media, here your audio.
        assertEquals(activity.getString(R.string.mpick_permission_storage_rationale, activity.getString(R.string.mpick_your_audio)),
                shadowOf(rationale).getMessage());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestMediaStore.idle();
        // Only the rationale's positive button leads to the request, which must use code 1.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);

        answer(activity, PackageManager.PERMISSION_DENIED, DialogInterface.BUTTON_POSITIVE);
        // "try again" asks at once, without the rationale
        assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
        assertEquals(activity.getString(R.string.mpick_storage_permission_not_granted),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(pager.getAdapter());

        // The shadow is granted as well, so any permission check made while handling the result
        // also sees the grant.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        TestMediaStore.idle();
        // Two pages, with audio first for this picker.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.mpick_audio), pager.getAdapter().getPageTitle(0));

        // A fresh activity is needed because the first one now has its pages; this time the denial
        // is answered with the negative button.
        MediaPickActivity cancelled = launchWithoutPermission();
        answer(cancelled, PackageManager.PERMISSION_DENIED, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(cancelled.isFinishing());
    }

    @Test
    public void tabTapShowsItsPageClearsTheSearchAndATapOnTheCurrentTabScrollsToTop() throws Exception {
        TestMediaStore store = TestMediaStore.register();
        // Thirty rows make a list long enough to scroll away from the top.
        for (int i = 0; i < 30; i++) {
            store.add("video", "Clip " + i, "/sdcard/clip" + i + ".mp4", 1, 1, null);
        }
        // 0 as the second argument opens the video picker, whose list VideosFragment holds.
        MediaPickActivity activity = launch(MediaPickActivity.class,
                MediaPickActivity.createIntent(RuntimeEnvironment.getApplication(), 0, 0, null, null));
        View videos = TestMediaStore.fragment(activity, VideosFragment.class).getView();
        final RecyclerView list = videos.findViewById(R.id.recycler_view);
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        EditText search = videos.findViewById(R.id.ed_search);
        ViewPager pager = activity.findViewById(R.id.pager);
        // The tab strip's first child holds one view per tab, so tabs are reached by index.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(0);
        assertEquals(activity.getString(R.string.mpick_other), ((TextView) tabs.getChildAt(1)).getText());

        search.setText("Clip");
        // Switching pages must empty the search box, even though the box belongs to the videos
        // page.
        tabs.getChildAt(1).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals("", search.getText().toString());

        // Waits for the loader to fill all 30 rows before scrolling.
        TestMediaStore.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getItemCount() == 30);
        list.scrollToPosition(29);
        TestMediaStore.idle();
        assertTrue(layout.findFirstVisibleItemPosition() > 0);
        // switching to a tab is no reselect: its list keeps its place
        tabs.getChildAt(0).performClick();
        TestMediaStore.idle();
        assertEquals(0, pager.getCurrentItem());
        assertTrue(layout.findFirstVisibleItemPosition() > 0);

        // Tapping the tab that is already current counts as a reselect and scrolls its list back
        // to the top.
        tabs.getChildAt(0).performClick();
        TestMediaStore.idle();
        assertEquals(0, layout.findFirstVisibleItemPosition());
    }
}
