/*
 * Robolectric tests of the compressor screen: each opens MainActivity on a real clip made by
 * ffmpeg, waits out its probe, then checks what it shows and the ffmpeg command it hands to
 * ConverterActivity. open is the first step of most tests. After it, text and shownBitrate read
 * views, select drives the spinners, and the command is reached through saveDialog, then done,
 * then args. One test runs the conversion itself through ConvertService and reads the output with
 * ffprobe, so the host needs ffmpeg and ffprobe on its path. The default time zone is saved and
 * restored around every test because one test changes it.
 */
package com.telbelix.feshordesazihajm.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.VideoView;

import android.support.v7.widget.Toolbar;

import com.compressor.videoeditorapps.R;
import com.galvolix.envideoview.EnVideoView;
import com.galvolix.fmpegmediaconverter.activity.ConverterActivity;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.TestMedia;
import com.galvolix.fmpegmediaconverter.service.ConvertService;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.savefiledialog.ExportFileDialog;
import com.galvolix.videoplayer.player.VideoPlayer;
import com.media.file.util.MediaFileUtils;
import com.telbelix.boresh.VidTrimmer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A fresh folder per test holds the generated clips; JUnit deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test instance is built, which JUnit does for each test method, so tearDown
     * restores the zone that was in force before that test.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private MainActivity activity;

    @Before
    public void setUp() {
        // Both storage permissions are granted before each test, so no test meets a permission
        // request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(zone);
    }

    private static void idle() {
        // Runs every task already due on the paused main looper without moving its clock; delayed
        // posts stay queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A 3 s, 640x480 mpeg4 video with a mono aac tone. */
    private File video() throws Exception {
        // testsrc gives the picture and sine the tone; -shortest ends the file with the shorter
        // stream, so both stop at 3 s.
        return TestMedia.ffmpeg(new File(tmp.getRoot(), "clip.mp4"), "-f", "lavfi", "-i", "testsrc=duration=3:size=640x480:rate=25",
                "-f", "lavfi", "-i", "sine=duration=3", "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
    }

    /** Starts MainActivity as the picker hands it a file, and waits for the probe to end. */
    private void open(File file) throws Exception {
        // Built as the picker hands it over: the file's bare path as the data Uri, with
        // ARG_RETURN_DATA set.
        Intent intent = new Intent(app, MainActivity.class).setData(Uri.parse(file.getPath())).putExtra("ARG_RETURN_DATA", true);
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The latest dialog right after setup is taken to be the probe's progress dialog. Polling
        // up to 1500 times every 20 ms, about 30 s, lets the worker finish, and the assert fails
        // if it is still showing.
        Dialog progress = ShadowDialog.getLatestDialog();
        for (int i = 0; i < 1500 && progress.isShowing(); i++) {
            Thread.sleep(20);
            idle();
        }
        assertFalse(progress.isShowing());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int shownBitrate() {
        // matches needs the whole text to fit the pattern, so any extra text fails assertTrue,
        // which prints the text as its message.
        Matcher m = Pattern.compile("Bitrate: (\\d+) kb/s").matcher(text(R.id.bitrate_txt));
        assertTrue(text(R.id.bitrate_txt), m.matches());
        return Integer.parseInt(m.group(1));
    }

    /** The estimate is the bitrate shown over the preview's range. */
    private void assertEstimateFollowsBitrate() {
        EnVideoView preview = activity.findViewById(R.id.video_player);
        // kb/s times the trimmed seconds gives kilobits, cut to a whole number, then times 1000
        // over 8 gives bytes, cut again; for example 1687 kb/s over 3000 ms gives 5061 kbit and
        // 632625 bytes.
        long bytes = (long) ((long) (shownBitrate() * (preview.getTrimDuration() / 1000.0f)) * 1000.0f / 8.0f);
        assertEquals(app.getString(R.string.est_file_size, MediaFileUtils.format(bytes)), text(R.id.est_file_size));
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        // Idle so the screen's reaction to the new selection has run before the next read.
        idle();
    }

    private ExportFileDialog saveDialog() {
        activity.findViewById(R.id.encode).performClick();
        idle();
        // The save dialog is a framework Fragment found by its tag; this is null if the click did
        // not show it.
        return (ExportFileDialog) activity.getFragmentManager().findFragmentByTag("ExportFileDialog");
    }

    /** Done in the save dialog: the intent that starts the converter. */
    private Intent done(ExportFileDialog dialog) {
        dialog.getView().findViewById(R.id.done_action).performClick();
        idle();
        // getNextStartedActivityForResult consumes the recorded start, so each call sees only
        // later starts.
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ConverterActivity.class.getName(), started.getComponent().getClassName());
        return started;
    }

    private static List<String> args(Intent converter) {
        return ((Command) converter.getParcelableExtra("ARG_COMMAND")).getArgs();
    }

    private static String valueOf(List<String> args, String option) {
        // The value is the element after the option; a missing option gives indexOf -1, and so the
        // first argument is returned.
        return args.get(args.indexOf(option) + 1);
    }

    /** The bitrate of an ffmpeg option value such as "1687.0k", in kb/s. */
    private static float kbps(List<String> args, String option) {
        String value = valueOf(args, option);
        // Drops the last character, the unit suffix: "1687.0k" gives 1687.0.
        return Float.parseFloat(value.substring(0, value.length() - 1));
    }

    @Test
    public void launchOpensThePickerForVideosAndCloses() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

        activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // Without a data Uri the screen finishes at once and starts the picker, which is the
        // hand-off the launcher's follow loop goes through.
        assertTrue(activity.isFinishing());
        Intent picker = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaPickActivity.class.getName(), picker.getComponent().getClassName());
        assertEquals(0, picker.getIntExtra("ARG_MEDIA_TYPE", -1));
        assertEquals(MainActivity.class, picker.getSerializableExtra("ARG_TARGET_CLASS"));
        assertEquals("ca-app-pub-0000000000000000/0000000001", picker.getStringExtra("ARG_BANNER_ID"));
    }

    @Test
    public void loadShowsTheVideoItsFiguresAndFrameSizesAndPreviewsIt() throws Exception {
        File file = video();
        open(file);

        assertEquals("clip.mp4", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertTrue(activity.findViewById(R.id.encode).isEnabled());
        // 90% is the quality the screen opens with, and the factor in the bitrate check below.
        assertEquals("90%", text(R.id.progress_percent));
        assertTrue(shownBitrate() > 0);
        assertEstimateFollowsBitrate();

        Spinner frames = activity.findViewById(R.id.frame_spinner);
        List<String> sizes = new ArrayList<>();
        for (int i = 0; i < frames.getCount(); i++) sizes.add((String) frames.getItemAtPosition(i));
        // the Robolectric screen is 320 px wide
        assertEquals(Arrays.asList("640x480 (Current)", "320x240 (Device)", "540x406", "480x360", "384x288", "360x270", "240x180", "192x144"), sizes);
        // Position 1, the device size, is preselected because the clip is wider than the 320 px
        // screen.
        assertEquals(1, frames.getSelectedItemPosition());
        EnVideoView preview = activity.findViewById(R.id.video_player);
        // at the current size: 90 % of the file's bits per ms (kb/s)
        select(R.id.frame_spinner, 0);
        // File bits over duration in ms give kb/s; for example 300000 bytes over 3000 ms is 800
        // kb/s, so 720 at 90%, with 2 kb/s of slack for rounding.
        assertEquals(file.length() * 8.0 / preview.getTotalDuration() * 0.9, shownBitrate(), 2);
        assertEquals("Medium", ((Spinner) activity.findViewById(R.id.compress_speed_spinner)).getSelectedItem());

        // A small difference from 3 s in the probed length is allowed.
        assertTrue(Math.abs(preview.getTotalDuration() - 3000) < 100);
        // Untrimmed, the range ends at the full length.
        assertEquals(preview.getTotalDuration(), preview.getEndPosition());
        VideoView player = preview.findViewById(R.id.envv_video_loader);
        // The preview's inner VideoView is given the bare path as its Uri.
        assertEquals(file.getPath(), shadowOf(player).getVideoURIString());
    }

    @Test
    public void aPortraitVideoNarrowerThanTheScreenStartsAtItsCurrentSize() throws Exception {
        open(TestMedia.ffmpeg(new File(tmp.getRoot(), "tall.mp4"), "-f", "lavfi", "-i", "testsrc=duration=1:size=240x320:rate=25",
                "-c:v", "mpeg4"));
        Spinner frames = activity.findViewById(R.id.frame_spinner);
        // no device entry: 240 px wide fits the 320 px screen
        assertEquals("240x320 (Current)", frames.getSelectedItem());
        // Smaller sizes keep the 3:4 shape: 180x240 is 240x320 at three quarters.
        assertEquals("180x240", frames.getItemAtPosition(1));
    }

    @Test
    public void aFileFfmpegCannotReadShowsReadFailedAndCloses() throws Exception {
        File file = tmp.newFile("broken.mp4");
        // Text bytes under an .mp4 name, so ffmpeg's probe fails on the file.
        Files.write(file.toPath(), "not a video".getBytes(StandardCharsets.UTF_8));
        open(file);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The failure shows as an alert message; its positive button, button1, closes the screen.
        assertEquals(app.getString(R.string.read_file_failed), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertFalse(activity.findViewById(R.id.encode).isEnabled());
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void qualityFrameSizeAndSpeedSetTheFiguresAndTheCommand() throws Exception {
        open(video());
        // The bitrate at the opening 90% and the device size, the base for the 20% check.
        int deviceAt90 = shownBitrate();

        // each end label reads the percent the slider gives at that end
        SeekBar quality = activity.findViewById(R.id.quality_v);
        ViewGroup row = (ViewGroup) quality.getParent();
        // The slider runs the other way: progress 0 reads 100% and 80 reads 20%, so the percent is
        // 100 minus progress.
        quality.setProgress(0);
        assertEquals("100%", text(R.id.progress_percent));
        assertEquals("100%", ((TextView) row.getChildAt(0)).getText().toString());
        quality.setProgress(80);
        assertEquals("20%", text(R.id.progress_percent));
        assertEquals("20%", ((TextView) row.getChildAt(2)).getText().toString());
        // The bitrate scales with the percent: at 20% it is 20/90 of the 90% figure, for example
        // 720 gives 160, within 1 kb/s for rounding.
        assertEquals(deviceAt90 * 20 / 90.0, shownBitrate(), 1);
        int deviceAt20 = shownBitrate();

        select(R.id.frame_spinner, 0);
        // At the same 20%, the larger current size gets a higher bitrate than the device size.
        assertTrue(shownBitrate() > deviceAt20);
        assertEstimateFollowsBitrate();
        // Position 3 gives the slow preset, read back from -preset below.
        select(R.id.compress_speed_spinner, 3);

        List<String> args = args(done(saveDialog()));
        assertEquals("slow", valueOf(args, "-preset"));
        // At the current size no -filter:v appears, so the frame is not scaled.
        assertFalse(args.contains("-filter:v"));
        // video and audio share the bitrate shown
        assertEquals(shownBitrate(), kbps(args, "-b:v") + kbps(args, "-b:a"), 1);
        // One channel at 44100 Hz, matching the clip's mono tone.
        assertEquals("1", valueOf(args, "-ac"));
        assertEquals("44100", valueOf(args, "-ar"));
    }

    @Test
    public void trimOpensTheTrimmerAndItsRangeCutsTheCommand() throws Exception {
        // the time zone must not shift the -ss time (Singapore's 1970 offset differs from today's)
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        File file = video();
        open(file);

        activity.findViewById(R.id.envv_icon_video_trim).performClick();
        Intent trimmer = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(VidTrimmer.class.getName(), trimmer.getComponent().getClassName());
        assertEquals(file.getPath(), trimmer.getStringExtra("ARG_VIDEO_PATH"));

        // receiveResult delivers the trimmer's answer to the activity: a start of 1050 ms and a
        // length of 1500 ms, so the range ends at 2550.
        shadowOf(activity).receiveResult(trimmer, Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_TRIM_START_POSITION", 1050).putExtra("EXTRA_TRIM_TIME", 1500));
        EnVideoView preview = activity.findViewById(R.id.video_player);
        assertEquals(1050, preview.getStartPosition());
        assertEquals(2550, preview.getEndPosition());
        assertEstimateFollowsBitrate();

        List<String> args = args(done(saveDialog()));
        // -ss is written as hh:mm:ss.mmm from 1050 ms, and -t as seconds, so 1500 ms gives 1.5.
        assertEquals("00:00:01.050", valueOf(args, "-ss"));
        // With -ss before -i, ffmpeg seeks in the input rather than decoding and dropping the
        // frames up to that point.
        assertTrue(args.indexOf("-ss") < args.indexOf("-i"));
        assertEquals("1.5", valueOf(args, "-t"));
    }

    @Test
    public void convertSavesACompressedCopyWithTheChosenSizePresetAndMetadata() throws Exception {
        open(video());
        // Position 1 is the fast preset, which the subme check below finds in the output.
        select(R.id.compress_speed_spinner, 1);

        ExportFileDialog dialog = saveDialog();
        // The offered name is the clip's title plus the saved_file_prefix string; the output path
        // below holds only if that string reads compressed.
        assertEquals("clip-" + app.getString(R.string.saved_file_prefix), ((EditText) dialog.getView().findViewById(R.id.file_name)).getText().toString());
        assertEquals(".mp4", ((TextView) dialog.getView().findViewById(R.id.format)).getText().toString());
        assertEquals("/VideoCompressor/", ((TextView) dialog.getView().findViewById(R.id.directory)).getText().toString());
        ((EditText) dialog.getView().findViewById(R.id.ed_title)).setText("Small clip");
        Intent started = done(dialog);
        File out = new File(ExportFileDialog.externalStorageDir, "VideoCompressor/clip-compressed.mp4");
        assertEquals(out.getPath(), new File(started.getStringExtra("ARG_OUT_PATH")).getPath());

        // the host's media player knows the end tone
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        // Starting ConverterActivity only records the service start, since Robolectric does not
        // run started services; the service is then built and started by hand.
        Robolectric.buildActivity(ConverterActivity.class, started).setup();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(ConvertService.class, service).create().startCommand(0, 1);
        // Up to about 30 s of polling while the conversion runs; a timeout does not fail here, but
        // the ffprobe checks below then fail.
        for (int i = 0; i < 1500 && ConvertService.isRunning(); i++) {
            Thread.sleep(20);
            idle();
        }
        // ffprobe from the host path reports the output's frame size and title tag in compact
        // form, with errors merged into the same stream for the assert message.
        Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=width,height:format_tags=title",
                "-of", "compact", out.getPath()).redirectErrorStream(true).start();
        String info = new String(probe.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // 320x240 is the device size selected by default, half of 640x480.
        assertTrue(info, info.contains("width=320|height=240"));
        assertTrue(info, info.contains("tag:title=Small clip"));
        // x264 writes its settings into the stream: the "fast" preset uses subme=6
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.ISO_8859_1).contains(" subme=6 "));

        // A RESULT_OK from the converter closes this screen.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void thePreviewPlaysInsideTheTrimRangeAndTheThumbnailOpensThePlayer() throws Exception {
        File file = video();
        open(file);
        activity.findViewById(R.id.thumb_container).performClick();
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), player.getComponent().getClassName());
        assertEquals(file.getPath(), player.getStringExtra("ARG_PATH"));
        assertEquals("clip", player.getStringExtra("ARG_TITLE"));

        // the host's media player prepares the preview
        EnVideoView preview = activity.findViewById(R.id.video_player);
        VideoView video = preview.findViewById(R.id.envv_video_loader);
        ShadowVideoView host = shadowOf(video);
        // Registering a 3000 ms length for the path lets the shadow player accept setDataSource;
        // the VideoView's prepared listener is then fired by hand, as the host player would fire
        // it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setDataSource(file.getPath());
        host.getOnPreparedListener().onPrepared(mediaPlayer);
        preview.findViewById(R.id.envv_icon_video_trim).performClick();
        // A start of 1000 ms and a length of 1000 ms give a range of 1000 to 2000, and the preview
        // moves to the range start.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("EXTRA_TRIM_START_POSITION", 1000).putExtra("EXTRA_TRIM_TIME", 1000));
        assertEquals(1000, video.getCurrentPosition());

        // 2500 lies outside the range, so this seek leaves the position at 1000.
        preview.seekTo(2500);
        assertEquals(1000, video.getCurrentPosition());
        SeekBar bar = preview.findViewById(R.id.envv_seek_bar);
        // The bar counts from the range start: progress 400 seeks to 1000 + 400 = 1400.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 400, true);
        assertEquals(1400, video.getCurrentPosition());

        View play = preview.findViewById(R.id.envv_icon_video_play);
        play.performClick();
        assertTrue(video.isPlaying());
        video.seekTo(1600);
        // 10 ms of looper time lets the preview's progress update run: 1600 ms is progress 600
        // within the range.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertEquals(600, bar.getProgress());
        play.performClick();
        assertFalse(video.isPlaying());

        // at the range's end playback pauses, and the next play starts over from its start
        play.performClick();
        // 2100 is past the range end at 2000, so the bar stops at its full 1000.
        video.seekTo(2100);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertFalse(video.isPlaying());
        assertEquals(1000, bar.getProgress());
        play.performClick();
        assertEquals(1000, video.getCurrentPosition());
        assertTrue(video.isPlaying());
    }

    @Test
    public void privacyPolicyOpensTheStorePage() throws Exception {
        open(video());
        // clickMenuItem returns true only when the activity handled the item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.policy));
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.example.videoapp", page.getDataString());
    }
}
