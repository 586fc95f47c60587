package com.galvolix.envideoview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.compressor.videoeditorapps.R;

import java.time.Duration;

import org.junit.Before;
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

    private EnVideoView view;
    private VideoView video;
    private ShadowVideoView player;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new EnVideoView(activity);
        activity.setContentView(view);
        view.setTotalDurationAndRange(10000, 0, 10000);
        view.setVideoPath("/sdcard/clip.mp4");
        video = view.findViewById(R.id.envv_video_loader);
        player = shadowOf(video);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("clip"), new ShadowMediaPlayer.MediaInfo(10000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource("clip");
        player.getOnPreparedListener().onPrepared(mediaPlayer);
    }

    private void tick(int positionMs) {
        video.seekTo(positionMs);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    @Test
    public void playbackAndSeeksStayInsideTheTrimRange() {
        view.setTrimRangeAndPrepare(2000, 6000);
        assertEquals(2000, video.getCurrentPosition());
        assertEquals("00:04", ((TextView) view.findViewById(R.id.envv_time_total)).getText().toString());

        view.seekTo(7000);
        assertEquals(2000, video.getCurrentPosition());

        SeekBar seekBar = view.findViewById(R.id.envv_seek_bar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertEquals(3500, video.getCurrentPosition());

        view.findViewById(R.id.envv_icon_video_play).performClick();
        assertTrue(video.isPlaying());
        tick(4000);
        assertEquals(2000, seekBar.getProgress());
        assertEquals("00:02", ((TextView) view.findViewById(R.id.envv_time_current)).getText().toString());

        tick(6100);
        assertFalse(video.isPlaying());
        assertEquals(4000, seekBar.getProgress());

        // the next play starts over from the range's start
        view.findViewById(R.id.envv_icon_video_play).performClick();
        assertEquals(2000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void aPlaybackErrorTellsTheUserAndANewRangeReloadsTheVideo() {
        player.getOnErrorListener().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.INVISIBLE, video.getVisibility());
        view.findViewById(R.id.envv_icon_video_play).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(view.getContext().getString(R.string.envv_unable_play_video_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        view.setTrimRangeAndPrepare(1000, 3000);
        assertEquals(View.VISIBLE, video.getVisibility());
        view.findViewById(R.id.envv_icon_video_play).performClick();
        assertTrue(video.isPlaying());
    }
}
