/*
 * Robolectric tests that drive EnVideoView through the shadow of its inner VideoView. Robolectric
 * does not prepare that VideoView itself, so each test registers media info for the data source
 * "clip" and calls the view's prepared and error listeners by hand. The first test checks that
 * after a playback failure the view hides the video, shows a message when play is pressed, and
 * recovers when a new trim range is set. The second test checks that with no duration given, the
 * view takes the player's own length as its range.
 */
package com.galvolix.envideoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.compressor.videoeditorapps.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class EnVideoViewTest {

    @Test
    public void aPlaybackErrorTellsTheUserAndANewRangeReloadsTheVideo() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnVideoView view = new EnVideoView(activity);
        activity.setContentView(view);
        // The 10000 ms total and the 0..10000 range are set before the path, so the range already
        // exists when the prepared callback fires.
        view.setTotalDurationAndRange(10000, 0, 10000);
        view.setVideoPath("/sdcard/clip.mp4");
        VideoView video = view.findViewById(R.id.envv_video_loader);
        // the host's media player prepares the video, then fails
        ShadowVideoView player = shadowOf(video);
        // Registers 10000 ms of duration and no preparation delay for "clip"; a shadow player
        // accepts a data source only after media info is registered for it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource("clip");
        // The prepared callback is fired before the error callback, so the failure reaches a view
        // that already holds a prepared player.
        player.getOnPreparedListener().onPrepared(mediaPlayer);
        player.getOnErrorListener().onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // The test expects the failure to hide the video surface.
        assertEquals(View.INVISIBLE, video.getVisibility());

        // Pressing play after the failure is expected to open a dialog instead of starting
        // playback.
        view.findViewById(R.id.envv_icon_video_play).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.envv_unable_play_video_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // A new trim range alone must undo the failure: the video shows again and the next play
        // click starts it.
        view.setTrimRangeAndPrepare(1000, 3000);
        assertEquals(View.VISIBLE, video.getVisibility());
        view.findViewById(R.id.envv_icon_video_play).performClick();
        assertTrue(video.isPlaying());
    }

    @Test
    public void aVideoWithNoDurationGivenTakesItsOwnAsTheRange() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EnVideoView view = new EnVideoView(activity);
        activity.setContentView(view);
        // No setTotalDurationAndRange call here, so the view must learn its length from the
        // prepared player.
        view.setVideoPath("/sdcard/clip.mp4");
        VideoView video = view.findViewById(R.id.envv_video_loader);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource("clip");
        // Unlike the first test, the player is actually prepared here, so it reports the
        // registered 10000 ms duration to the view.
        mediaPlayer.prepare();
        shadowOf(video).getOnPreparedListener().onPrepared(mediaPlayer);
        assertEquals(10000, view.getTotalDuration());
        assertEquals(10000, view.getEndPosition());

        view.findViewById(R.id.envv_icon_video_play).performClick();
        // The main looper is advanced 20 ms before the check, so a start that the view posts with
        // a short delay is also counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertTrue(video.isPlaying());
    }
}
