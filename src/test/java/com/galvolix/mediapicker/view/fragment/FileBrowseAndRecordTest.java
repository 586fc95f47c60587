/*
 * Tests the picker's ways to a file outside its lists. The browse tab sends a chooser for the
 * picker's type, and the record tab, which appears once a camera app and the camera feature are
 * set up, sends a capture chooser. Results come back through receiveResult. A file URI must point
 * at an existing file, and for the audio picker at audio. A MediaStore content URI is resolved
 * through TestMediaStore to the row's _data path, which becomes the activity's result.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.TestMediaStore;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.galvolix.mediapicker.TestMediaStore.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileBrowseAndRecordTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private TestMediaStore store;

    @Before
    public void setUp() {
        // Each test gets a freshly registered store with storage permission granted.
        store = TestMediaStore.register();
    }

    /** Opens tab {@code page}, taps its button and returns the chooser that goes out. */
    private static Intent chooserFrom(MediaPickActivity activity, int page, Class<? extends BaseMediaFragment> tab, int button) {
        ((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(page);
        // Idling lets the pager attach the chosen page before its button is looked up.
        TestMediaStore.idle();
        TestMediaStore.fragment(activity, tab).getView().findViewById(button).performClick();
        // The button must start the chooser for a result, so that the picked file comes back to
        // this activity.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser;
    }

    private static Intent selectFile(MediaPickActivity activity) {
        return chooserFrom(activity, 1, FileBrowseFragment.class, R.id.select_file);
    }

    @Test
    public void chosenVideoIsHandedOnAndAMissingFileIsReported() throws Exception {
        File clip = folder.newFile("clip.mp4");
        // The row's id goes into the content URI picked below.
        long id = store.add("video", "Clip", clip.getPath(), 1, 1, null);
        MediaPickActivity activity = launch(MediaPickActivity.class,
                MediaPickActivity.createIntent(RuntimeEnvironment.getApplication(), 0, 0, null, null));
        Intent chooser = selectFile(activity);
        assertEquals("video/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // A file URI to a file that was never created gives a toast, and the picker stays open for
        // another try.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(new File(folder.getRoot(), "gone.mp4"))));
        assertEquals(activity.getString(R.string.mpick_file_not_found), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        shadowOf(activity).receiveResult(selectFile(activity), Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)));
        assertEquals(clip.getPath(), shadowOf(activity).getResultIntent().getDataString());
    }

    @Test
    public void audioPickerRefusesAFileThatIsNotAudio() throws Exception {
        File clip = folder.newFile("clip.mp4");
        MediaPickActivity activity = launch(MediaPickActivity.class,
                MediaPickActivity.createIntent(RuntimeEnvironment.getApplication(), 1, 0, null, null));
        Intent chooser = selectFile(activity);
        // The audio picker asks for any type and checks the chosen file itself.
        assertEquals("*/*", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());

        // The picked file is an empty .mp4, which the audio picker refuses with a dialog and
        // without setting a result.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        TextView note = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.mpick_invalid_audio_type_message), note.getText().toString());
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void recordTabSendsTheCaptureThroughAChooserAndHandsOnTheRecording() throws Exception {
        // The recording's row, which the capture result will point to.
        long id = store.add("video", "Rec", "/sdcard/DCIM/rec.mp4", 1, 1, null);
        // a camera app on a device with a camera
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addResolveInfoForIntent(new Intent(MediaStore.ACTION_VIDEO_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "org.example.camera", "org.example.camera.Capture"));
        packages.setSystemFeature(PackageManager.FEATURE_CAMERA, true);

        MediaPickActivity activity = launch(MediaPickActivity.class,
                MediaPickActivity.createIntent(RuntimeEnvironment.getApplication(), 0, 0, null, null));
        ViewPager pager = activity.findViewById(R.id.pager);
        // With a camera the video picker has three pages, the last being Record.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(activity.getString(R.string.mpick_record), pager.getAdapter().getPageTitle(2));
        Intent chooser = chooserFrom(activity, 2, RecordFragment.class, R.id.record);
        // The chooser wraps ACTION_VIDEO_CAPTURE, so any capture app can be picked.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The capture result is a content URI, resolved to the row's path just like a browsed
        // file.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().setData(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/sdcard/DCIM/rec.mp4", shadowOf(activity).getResultIntent().getDataString());
    }
}
