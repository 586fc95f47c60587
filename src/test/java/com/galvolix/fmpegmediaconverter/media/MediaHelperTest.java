/*
 * Tests MediaHelper on real files made by TestMedia. getFileInfo must show a progress dialog,
 * dismiss it, and answer its callback on the main thread. createThumbnail must fall back to a
 * frame that ffmpeg grabs. probe idles the main looper by hand so that callbacks posted to it run,
 * and answer records what the callback got and on which thread it ran.
 */
package com.galvolix.fmpegmediaconverter.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.galvolix.fmpegmediaconverter.ffmpeg.FfmpegManager;
import com.galvolix.fmpegmediaconverter.ffmpeg.MediaInfo;
import com.galvolix.fmpegmediaconverter.ffmpeg.TestMedia;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaHelperTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private Activity activity;
    /**
     * Holds the callback's value: a MediaInfo array, or the string failure. It stays null until
     * the callback runs.
     */
    private Object result;
    private boolean onMainThread;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs getFileInfo, checks its dialog, and waits for the callback on the main looper. */
    private Object probe(String message, String... paths) throws InterruptedException {
        MediaHelper.getFileInfo(activity, new MediaHelper.FileInfoCallback() {
            @Override public void onSuccess(MediaInfo... info) { answer(info); }
            @Override public void onFailure() { answer("failure"); }
        }, paths);
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(message, shadowOf(dialog).getMessage());
        // Polls every 20 ms for up to 3000 rounds, about a minute. It stops only once a result
        // exists and the dialog is gone, so both the dismissal and the callback are waited for.
        for (int i = 0; i < 3000 && (result == null || dialog.isShowing()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(dialog.isShowing());
        assertTrue(onMainThread);
        return result;
    }

    private void answer(Object value) {
        result = value;
        // Taken inside the callback, so probe can assert that the answer came on the main thread.
        onMainThread = Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void probeGivesTheDetailsOfAMediaFile() throws Exception {
        File video = TestMedia.video(tmp.getRoot(), "clip.mp4");

        MediaInfo[] infos = (MediaInfo[]) probe("Reading the file…", video.getPath());

        assertEquals(1, infos.length);
        MediaInfo info = infos[0];
        assertTrue(info.isValid());
        assertEquals(video.getPath(), info.path);
        // Duration is in milliseconds, so the 3 s clip gives 3000.
        assertEquals(3000, info.duration);
        assertEquals("mpeg4", info.videoCodec);
        assertEquals("320x240", info.resolution);
        // Bitrates depend on the encoder, so only their form is checked; the first argument puts
        // the actual value into the failure message.
        assertTrue(info.videoBitrate, info.videoBitrate.matches("\\d+ kb/s"));
        assertEquals("25 fps", info.fps);
        assertEquals("aac", info.audioCodec);
        assertEquals("44100 hz", info.sampleRate);
        assertEquals("mono", info.channels);
        assertTrue(info.audioBitrate, info.audioBitrate.matches("\\d+ kb/s"));
        assertNull(info.rotation);
    }

    @Test
    public void nothingUsableGivesTheSingleInvalidPlaceholder() throws Exception {
        File empty = tmp.newFile("empty.mp4");
        File text = tmp.newFile("notes.mp4");
        Files.write(text.toPath(), "not a video\n".getBytes());

        // Two paths switch the dialog to the plural message.
        MediaInfo[] infos = (MediaInfo[]) probe("Reading the files…", empty.getPath(), text.getPath());

        // Neither a zero-byte file nor a text file gives valid info. Instead of an empty array,
        // the callback gets one placeholder with an empty path that isValid rejects.
        assertEquals(1, infos.length);
        assertEquals("", infos[0].path);
        assertFalse(infos[0].isValid());
    }

    @Test
    public void failureIsReportedWhenTheRunnerCannotBeInstalled() throws Exception {
        // Clears the manager so that the next getInstance has to install again.
        ReflectionHelpers.setStaticField(FfmpegManager.class, "instance", null);
        // a file where the install folder should be
        File installDir = activity.getDir("FmpegMgr", Context.MODE_PRIVATE);
        // getDir has already created the folder; replacing it with a plain file leaves the install
        // unable to create its bin folder inside.
        assertTrue(installDir.delete() && installDir.createNewFile());

        assertEquals("failure", probe("Reading the file…", TestMedia.video(tmp.getRoot(), "clip.mp4").getPath()));
    }

    @Test
    public void thumbnailFallsBackToAnFfmpegFrameGrab() throws Exception {
        File video = TestMedia.video(tmp.getRoot(), "clip.mp4");

        // 64 by 48 is the size the thumbnail is scaled to.
        Bitmap thumb = MediaHelper.createThumbnail(activity, video.getPath(), -1, 64, 48);

        assertNotNull(thumb);
        // scaled from the frame ffmpeg wrote, which has the video's own width
        assertEquals(320, shadowOf(thumb).getCreatedFromBitmap().getWidth());
        assertEquals(64, thumb.getWidth());
        assertEquals(48, thumb.getHeight());
        // The frame file that ffmpeg wrote is removed after use.
        assertFalse(new File(activity.getFilesDir(), "vidthumb.jpg").exists());
    }
}
