/*
 * Tests of VidTrimmer, the screen that picks a time range of a video and returns its start and
 * length, and of VidTrimmerOld, which is reached from the trimmer's toolbar. Each test builds the
 * screen from createIntent, whose numbers are the video's length, the shortest and longest range
 * allowed, and the opening range. It then fires the VideoView's listeners, touches the range and
 * scrub bars with touch and presses buttons, idling the main looper so posted work runs. The
 * result intent carries the Uri, the start and the length.
 */
package com.telbelix.boresh;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.VideoView;

import com.telbelix.boresh.view.RangeSeekBar;
import com.telbelix.boresh.view.RangeSeekBarView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The video is the host's VideoView (Robolectric's ShadowVideoView: it opens no player, the test
 * calls its prepared and error listeners) and the timeline's frames come from
 * ShadowMediaMetadataRetriever. Times are multiples of 300 ms on a 9600 ms video, so the
 * percentages the range bar works in are exact.
 */
@RunWith(RobolectricTestRunner.class)
public class VidTrimmerTest {

    /**
     * Used both as the VideoView's Uri and as the key under which the retriever shadow holds the
     * duration and the frame.
     */
    private static final String PATH = "/sdcard/Movies/clip.mp4";
    private Activity caller;

    @Before
    public void setUp() {
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        Uri uri = Uri.parse(PATH);
        // The retriever reports 9600 ms and one 64×48 frame at time 0, which is all the timeline
        // reads.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "9600");
        ShadowMediaMetadataRetriever.addFrame(RuntimeEnvironment.getApplication(), uri, 0,
                Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
    }

    /**
     * setup runs create, start and resume; idling afterwards runs what they posted.
     */
    private <A extends Activity> A start(Class<A> type, Intent intent) {
        A activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** A finger put down, moved and lifted at x. */
    private static void touch(View view, float x) {
        // All three events share x and the view's vertical middle, so a thumb or handle lands at x
        // as it would from a tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, view.getHeight() / 2f, 0));
        }
    }

    private static VideoView prepared(Activity activity, int videoId) {
        VideoView video = activity.findViewById(videoId);
        // Fires the prepared listener by hand, then idles so the work it posts has run.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        shadowOf(getMainLooper()).idle();
        return video;
    }

    private static MenuItem oldDesignItem(Activity activity) {
        // The menu item is read only after advancing the clock 100 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.old_design_action);
    }

    @Test
    public void picksARangeOverTheTimelineAndReturnsIt() throws InterruptedException {
        // Length 9600 ms, shortest and longest range 6000 ms, opening range 1200..6000, then the
        // button text and the title.
        VidTrimmer trimmer = start(VidTrimmer.class,
                VidTrimmer.createIntent(caller, PATH, 9600, 6000, 6000, 1200, 6000, "Save", "My clip"));
        assertEquals("My clip", ((Toolbar) trimmer.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Save", text(trimmer, R.id.vtrim_convert_textView));
        VideoView video = trimmer.findViewById(R.id.vtrim_video_loader);
        assertEquals(PATH, shadowOf(video).getVideoURIString());

        List<?> frames = null;
        // The frames load off the main thread. The loop polls up to 500 times at 10 ms, about 5 s,
        // idling the looper so a posted result lands, and reads the timeline's private frames
        // field until it is set.
        for (int i = 0; i < 500 && frames == null; i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
            frames = ReflectionHelpers.getField(trimmer.findViewById(R.id.vtrim_timeLineView), "frames");
        }
        assertNotNull("timeline frames", frames);
        assertNotNull(frames.get(0));

        prepared(trimmer, R.id.vtrim_video_loader);
        // 1200..6000 is shorter than the 6000 ms minimum, so it opens at 1200..7200.
        RangeSeekBarView rangeBar = trimmer.findViewById(R.id.vtrim_timeLineBar);
        assertEquals(View.VISIBLE, rangeBar.getVisibility());
        // Thumbs are percentages of 9600 ms: 1200 ms is 12.5 and 7200 ms is 75.
        assertEquals(12.5f, rangeBar.getThumbs().get(0).getValue(), 0f);
        assertEquals(75f, rangeBar.getThumbs().get(1).getValue(), 0f);
        // Times show as mm:ss with the seconds cut down: 1200 ms is 00:01 and 7200 ms is 00:07.
        assertEquals("00:01 - 00:07", text(trimmer, R.id.vtrim_time_ranges));
        assertFalse("old design needs the whole video allowed", oldDesignItem(trimmer).isVisible());

        // Dragging the start to 0 pulls the end along to keep the 6000 ms maximum.
        touch(rangeBar, 0);
        assertEquals("00:00 - 00:06", text(trimmer, R.id.vtrim_time_ranges));
        // The end follows to 6000 ms, which is 62.5 percent.
        assertEquals(62.5f, rangeBar.getThumbs().get(1).getValue(), 0f);

        // The scrub bar stays inside the range.
        View scrubBar = trimmer.findViewById(R.id.vtrim_handlerTop);
        assertEquals(View.VISIBLE, scrubBar.getVisibility());
        // Touching the scrub bar's far right seeks to the range end, 6000, not to the video's
        // 9600.
        touch(scrubBar, scrubBar.getWidth());
        assertEquals(6000, video.getCurrentPosition());

        // Tapping the video plays from the range start; playback stops at the range end.
        View playIcon = trimmer.findViewById(R.id.vtrim_icon_video_play);
        trimmer.findViewById(R.id.vtrim_layout_surface_view).performClick();
        assertTrue(video.isPlaying());
        assertEquals(0, video.getCurrentPosition());
        assertEquals(View.GONE, playIcon.getVisibility());
        // Reaching the range end within 20 ms of clock stops playback and brings back the play
        // icon.
        video.seekTo(6000);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(20));
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, playIcon.getVisibility());

        // 300..6000 is 300 ms short of the minimum: Cut widens it to the right.
        trimmer.findViewById(R.id.vtrim_min_right_seeking).performClick();
        // The start has stepped 300 ms right, to 3.125 percent, leaving the range 300..6000.
        assertEquals(3.125f, rangeBar.getThumbs().get(0).getValue(), 0f);
        trimmer.findViewById(R.id.vtrim_btn_cut).performClick();
        ShadowActivity result = shadowOf(trimmer);
        assertTrue(trimmer.isFinishing());
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals(Uri.parse(PATH), result.getResultIntent().getParcelableExtra("EXTRA_TRIM_URI"));
        // Cut widened 300..6000 to 300..6300, so the start stays 300 and the length is 6000.
        assertEquals(300, result.getResultIntent().getIntExtra("EXTRA_TRIM_START_POSITION", -1));
        assertEquals(6000, result.getResultIntent().getIntExtra("EXTRA_TRIM_TIME", -1));
    }

    @Test
    public void withoutAPathTheScreenSaysSoAndCloses() {
        // The intent carries no path at all.
        VidTrimmer trimmer = start(VidTrimmer.class, new Intent(caller, VidTrimmer.class));
        assertEquals(trimmer.getString(R.string.vtrim_invalid_data), ShadowToast.getTextOfLatestToast());
        assertTrue(trimmer.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(trimmer).getResultCode());
    }

    @Test
    public void aVideoThatCannotPlayStillGetsTrimmedWithoutTheScrubBar() {
        // Shortest range 2400 ms, longest 4800 ms, and an opening range of 7200..9600 at the very
        // end of the video.
        VidTrimmer trimmer = start(VidTrimmer.class,
                VidTrimmer.createIntent(caller, PATH, 9600, 2400, 4800, 7200, 9600, null, null));
        VideoView video = trimmer.findViewById(R.id.vtrim_video_loader);
        // The error listener fires as if playback failed, yet the controls stay usable.
        shadowOf(video).getOnErrorListener().onError(null, 1, 0);
        assertEquals(View.VISIBLE, trimmer.findViewById(R.id.vtrim_controls).getVisibility());
        RangeSeekBarView rangeBar = trimmer.findViewById(R.id.vtrim_timeLineBar);
        // Touching the far right keeps the end at 9600; the scrub bar stays hidden because nothing
        // plays.
        touch(rangeBar, rangeBar.getWidth());
        assertEquals(View.INVISIBLE, trimmer.findViewById(R.id.vtrim_handlerTop).getVisibility());

        // 7500..9600 is 300 ms short and has no room after it: Cut widens it to the left.
        trimmer.findViewById(R.id.vtrim_min_right_seeking).performClick();
        // The start stepped from 7200 to 7500, so the range is 2100 ms. With no room after 9600,
        // it is widened left to the 2400 minimum and starts at 7200.
        trimmer.findViewById(R.id.vtrim_btn_cut).performClick();
        assertEquals(7200, shadowOf(trimmer).getResultIntent().getIntExtra("EXTRA_TRIM_START_POSITION", -1));
        assertEquals(2400, shadowOf(trimmer).getResultIntent().getIntExtra("EXTRA_TRIM_TIME", -1));

        // Without a known length there is nothing to trim.
        VidTrimmer unknown = start(VidTrimmer.class,
                VidTrimmer.createIntent(caller, PATH, 0, 0, 0, 0, 0, null, null));
        // Here the error alone closes the screen as cancelled, unlike the 9600 ms video above,
        // which stayed open.
        shadowOf((VideoView) unknown.findViewById(R.id.vtrim_video_loader)).getOnErrorListener().onError(null, 1, 0);
        assertTrue(unknown.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unknown).getResultCode());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theOldDesignTrimsTheCurrentRangeAndAnswersThroughTheTrimmer() {
        // Zero shortest and longest range, and an opening range of 1200..6000; with these the old
        // design item is visible.
        VidTrimmer trimmer = start(VidTrimmer.class,
                VidTrimmer.createIntent(caller, PATH, 9600, 0, 0, 1200, 6000, null, null));
        prepared(trimmer, R.id.vtrim_video_loader);
        // The start steps 300 ms right, to 1500, which the old screen then receives as
        // ARG_START_POS.
        trimmer.findViewById(R.id.vtrim_min_right_seeking).performClick();
        MenuItem item = oldDesignItem(trimmer);
        assertTrue(item.isVisible());
        ((Toolbar) trimmer.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item.getItemId(), 0);
        ShadowActivity.IntentForResult forward = shadowOf(trimmer).getNextStartedActivityForResult();
        assertEquals(VidTrimmerOld.class.getName(), forward.intent.getComponent().getClassName());
        assertEquals(1500, forward.intent.getIntExtra("ARG_START_POS", -1));
        assertEquals(6000, forward.intent.getIntExtra("ARG_END_POS", -1));

        VidTrimmerOld old = start(VidTrimmerOld.class, forward.intent);
        VideoView video = prepared(old, R.id.surface_view);
        assertEquals(PATH, shadowOf(video).getVideoURIString());
        RangeSeekBar<Integer> rangeBar = old.findViewById(R.id.range_seek_bar);
        assertEquals(1500, (int) rangeBar.getSelectedMinValue());
        assertEquals(6000, (int) rangeBar.getSelectedMaxValue());
        // The old screen shows the range length: 6000 − 1500 = 4500 ms, cut to 00:04.
        assertEquals("00:04", text(old, R.id.end_cut));

        touch(rangeBar, 0);
        assertEquals(0, (int) rangeBar.getSelectedMinValue());
        // After the drag the start is 0; the start then steps to 300 and the end to 6300, and the
        // video seeks to the moved end.
        old.findViewById(R.id.vtrim_min_right_seeking).performClick();
        old.findViewById(R.id.vtrim_max_right_seeking).performClick();
        assertEquals(6300, (int) rangeBar.getSelectedMaxValue());
        assertEquals(6300, video.getCurrentPosition());

        // The play bar counts from the range start.
        View playBar = old.findViewById(R.id.seek_bar_play);
        // The play bar spans the range 300..6300, so its middle is 300 + 3000 ms.
        touch(playBar, playBar.getWidth() / 2f);
        assertEquals(300 + 3000, video.getCurrentPosition());
        old.findViewById(R.id.video_view_container).performClick();
        assertTrue(video.isPlaying());
        // Reaching 6300 within 200 ms of clock stops playback at the range end.
        video.seekTo(6300);
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        assertFalse(video.isPlaying());

        old.findViewById(R.id.btn_cut).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(old).getResultCode());
        // Hands the old screen's result to the trimmer as the answer to the forwarded request. The
        // trimmer then finishes with start 300 and length 6300 − 300 = 6000.
        shadowOf(trimmer).receiveResult(forward.intent, Activity.RESULT_OK, shadowOf(old).getResultIntent());
        assertTrue(trimmer.isFinishing());
        Intent result = shadowOf(trimmer).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(trimmer).getResultCode());
        assertEquals(Uri.parse(PATH), result.getParcelableExtra("EXTRA_TRIM_URI"));
        assertEquals(300, result.getIntExtra("EXTRA_TRIM_START_POSITION", -1));
        assertEquals(6000, result.getIntExtra("EXTRA_TRIM_TIME", -1));
    }
}
