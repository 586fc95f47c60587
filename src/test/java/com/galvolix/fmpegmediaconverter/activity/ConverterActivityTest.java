/*
 * End-to-end Robolectric tests of ConverterActivity and ConvertService running conversion commands
 * on a generated input file. Opening the activity with a Command queues a start-service intent.
 * startService() takes that intent from the shadow application and runs the service by hand; a
 * worker then converts while waitFor sleeps and drains the main looper until the screen shows the
 * outcome. Static state in ConvertService, FfmpegManager and FileProvider is reset before each
 * test, and every shadow MediaPlayer is recorded so playback can be checked. The tests cover
 * success with notifications, play and share, audio output, several failure kinds, screens
 * attaching to a running conversion, background running with cancel, and refused launches.
 */
package com.galvolix.fmpegmediaconverter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.FfmpegManager;
import com.galvolix.fmpegmediaconverter.ffmpeg.TestMedia;
import com.galvolix.fmpegmediaconverter.service.ConvertService;
import com.galvolix.videoplayer.player.VideoPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConverterActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Input and outputs live here under external storage; the share test expects this folder to
     * show up as "external/VideoCompressor" in the content URI.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "VideoCompressor");
    /**
     * Every MediaPlayer created during a test, in creation order, collected through the create
     * listener set in setUp.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private File input;
    private ServiceController<ConvertService> service;

    @Before
    public void setUp() throws Exception {
        // the service's listeners, the runner and FileProvider's paths are static: start each test clean
        ReflectionHelpers.<List<?>>getStaticField(ConvertService.class, "listeners").clear();
        ReflectionHelpers.setStaticField(FfmpegManager.class, "instance", null);
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Any data source reports 300 ms and no preparation delay, so shadow players can be
        // prepared on any path, including the output file; this does not touch the conversion
        // itself.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        dir.mkdirs();
        // Generated fresh for each test inside dir, so every command reads the same kind of input.
        input = TestMedia.video(dir, "in.mp4");
        // a home screen for "run in background", and apps that view and share media
        handle(new ComponentName("org.example.home", "Home"), Intent.ACTION_MAIN, Intent.CATEGORY_HOME, null);
        handle(new ComponentName("org.example.share", "Share"), Intent.ACTION_SEND, Intent.CATEGORY_DEFAULT, "video/*");
    }

    /**
     * Registers an activity with a matching filter in the shadow package manager, so that intent
     * resolution finds a handler; type is null for the home screen, which takes no data.
     */
    private void handle(ComponentName component, String action, String category, String type) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        if (type != null) filter.addDataType(type);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * durationMs is the length the screen measures progress against; it need not match the real
     * output, as the audio test shows.
     */
    private Intent intent(Command command, File out, long durationMs) {
        return ConverterActivity.createIntent(app, Activity.class, command, out.getPath(), durationMs, "Clip",
                R.drawable.mp_ic_placeholder, null, null);
    }

    private ActivityController<ConverterActivity> open(Command command, File out, long durationMs) {
        return Robolectric.buildActivity(ConverterActivity.class, intent(command, out, durationMs)).setup();
    }

    /** Runs the service the screen asked for (Robolectric does not run started services). */
    private ConvertService startService() {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(ConvertService.ACTION_START_SERVICE, intent.getAction());
        // Create plus one start command with start id 1; the controller is kept in a field so that
        // the cancel test can deliver its stop intent to the same service instance.
        service = Robolectric.buildService(ConvertService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Polls for up to 60 s of wall-clock time. Sleeping gives the worker thread time to run, and
     * draining the main looper runs the callbacks it posted, which is what updates the views being
     * checked.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** ffmpeg [options] -i input [output options] out; "-re" reads the input at its own pace (3 s). */
    private Command convert(String inputOptions, File out, String... options) {
        // The input options go before -i, so that "-re" applies to reading the input rather than
        // to the output.
        Command.Builder builder = new Command.Builder().addArgument(inputOptions).addOptionWithValue("-i", input.getPath());
        for (String option : options) builder.addArgument(option);
        return builder.addArgument(out.getPath()).build();
    }

    @Test
    public void convertsShowingProgressAndNotificationsThenOffersPlayAndShare() throws Exception {
        File out = new File(dir, "out.mp4");
        ConverterActivity activity = open(convert("-re", out, "-c:v", "mpeg4", "-c:a", "aac"), out, 3000).get();
        ConvertService convertService = startService();
        assertEquals("Clip", text(activity, R.id.process_title));
        // The foreground notification is posted from the running service, so it may appear only
        // after the service has started.
        waitFor(() -> shadowOf(convertService).getLastForegroundNotification() != null);
        Notification progress = shadowOf(convertService).getLastForegroundNotification();
        assertEquals(R.layout.fmc_notification_progress, progress.contentView.getLayoutId());
        assertEquals(R.drawable.mp_ic_placeholder, progress.getSmallIcon().getResId());

        waitFor(() -> visible(activity, R.id.success_options));
        assertTrue(out.length() > 0);
        // With "-re" the 3 s input takes about 3 s to convert, and a 3000 ms duration makes the
        // end read 100% and "/ 00:00:03.00".
        assertEquals("100%", text(activity, R.id.tv_convert_current));
        assertEquals(100, ((ProgressBar) activity.findViewById(R.id.progress_bar)).getProgress());
        assertTrue(text(activity, R.id.time_converted), text(activity, R.id.time_converted).endsWith(" / 00:00:03.00"));
        assertEquals(activity.getString(R.string.fmc_convert_process_completed), text(activity, R.id.process_title));
        assertFalse(visible(activity, R.id.progress_content));

        // Notification id 1 is expected to carry the completion ticker once the run has ended.
        Notification result = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals(activity.getString(R.string.fmc_notif_ticker_completed), result.tickerText.toString());
        // The first player created is expected to be playing by the time the success options
        // appear.
        assertTrue(players.get(0).isPlaying());

        activity.findViewById(R.id.btn_play).performClick();
        Intent play = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayer.class.getName(), play.getComponent().getClassName());
        // Robolectric only records started activities, so the player screen is built from the
        // recorded intent to check what it received.
        VideoPlayer player = Robolectric.buildActivity(VideoPlayer.class, play).setup().get();
        assertEquals(out.getPath(), text(player, com.galvolix.videoplayer.R.id.vp_title));
        assertTrue((player.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        VideoView video = player.findViewById(com.galvolix.videoplayer.R.id.vp_video_view);
        assertEquals(out.getPath(), shadowOf(video).getVideoPath());
        assertTrue(video.isPlaying());

        activity.findViewById(R.id.btn_share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The content URI is the FileProvider authority, then the "external" root, then the
        // output's path relative to external storage.
        assertEquals("content://com.compressor.videoeditorapps.fileprovider/external/VideoCompressor/out.mp4",
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void anAudioOutputPlaysInTheMusicPlayer() throws Exception {
        File out = new File(dir, "out.m4a");
        // given 1 s for a 3 s output, the progress stops at 100% of 1 s
        ConverterActivity activity = open(convert(null, out, "-vn"), out, 1000).get();
        // the times shown are durations: a zone whose 1970 offset differs must not move them
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Singapore"));
        try {
            startService();
            waitFor(() -> visible(activity, R.id.success_options));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertEquals("100%", text(activity, R.id.tv_convert_current));
        // Both the elapsed time and the total are capped at the 1000 ms given, not the output's 3
        // s.
        assertEquals("00:00:01.00 / 00:00:01.00", text(activity, R.id.time_converted));

        activity.findViewById(R.id.btn_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Audio output is expected to play in a fragment tagged "MusicPlayer", not in the video
        // player activity.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("MusicPlayer"));
        // the player opens the output by its path
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(out.getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());

        // no app here takes audio to share
        activity.findViewById(R.id.btn_share).performClick();
        assertEquals(app.getString(R.string.fmc_unable_share), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRejectedCommandFailsAndDeletesThePartialOutput() throws Exception {
        File out = new File(dir, "bad.mp4");
        Files.write(out.toPath(), new byte[100]);
        ConverterActivity activity = open(convert(null, out, "-c:v", "no_such_codec"), out, 3000).get();
        startService();

        waitFor(() -> visible(activity, R.id.btn_close));
        assertEquals(activity.getString(R.string.fmc_convert_process_failed), text(activity, R.id.process_title));
        assertFalse(visible(activity, R.id.success_options));
        assertFalse(out.exists());
        // A rejected codec is an ordinary failure: unlike the full-disk case, no alert dialog
        // opens.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aCommandWhoseProcessCannotStartFailsAndTheStartReturns() throws Exception {
        File out = new File(dir, "none.mp4");
        // An empty command has no arguments, so no process can be started for it.
        ConverterActivity activity = open(new Command.Builder().build(), out, 3000).get();
        // should the start wait for a wake-up that never comes, a watchdog ends the wait after 10 s
        Thread main = Thread.currentThread();
        // If startService returns in time, the watchdog is interrupted while sleeping, exits
        // through its catch block, and never interrupts the main thread.
        Thread watchdog = new Thread(() -> {
            try { Thread.sleep(10000); main.interrupt(); } catch (InterruptedException done) { }
        });
        watchdog.start();
        long start = System.currentTimeMillis();
        startService();
        watchdog.interrupt();
        watchdog.join();
        // Measures only the start itself; anything close to 10 s means it was released by the
        // watchdog's interrupt, not by its own logic.
        assertTrue("the start waited for the watchdog", System.currentTimeMillis() - start < 10000);

        waitFor(() -> visible(activity, R.id.btn_close));
        assertEquals(activity.getString(R.string.fmc_convert_process_failed), text(activity, R.id.process_title));
        // After a failed start the service must not report itself as running.
        assertFalse(ConvertService.isRunning());
    }

    @Test
    public void aScreenAttachingWhileProgressIsReportedFollowsTheRunToItsEnd() throws Exception {
        File out = new File(dir, "attach.mp4");
        open(convert("-re", out), out, 3000);
        // the first progress report waits on the worker until a second screen has attached
        CountDownLatch reporting = new CountDownLatch(1), attached = new CountDownLatch(1);
        ConvertService.addListener(new ConvertService.ProgressListener() {
            @Override public void onStatusChanged(ConvertService.Status status) { }
            @Override public void onTitleChanged(String title) { }
            @Override public void onSuccess(String outputPath) { }
            @Override public void onProgress(String timeText, int percent, long timeMs) {
                reporting.countDown();
                // Blocks the reporting thread for up to 30 s; an interruption just ends the wait
                // early.
                try { attached.await(30, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
        });
        startService();
        assertTrue(reporting.await(30, TimeUnit.SECONDS));
        // The bare intent carries no command, yet the second screen is expected to attach to the
        // running conversion rather than reject the launch.
        ConverterActivity second = Robolectric.buildActivity(ConverterActivity.class,
                new Intent(app, ConverterActivity.class)).setup().get();
        attached.countDown();

        waitFor(() -> visible(second, R.id.success_options));
        assertEquals("100%", text(second, R.id.tv_convert_current));
    }

    @Test
    public void aFullDiskAlsoOpensTheNoSpaceAlert() throws Exception {
        // the output is a link to /dev/full: writing it fails for lack of space, the link is deleted
        File out = new File(dir, "full.mp4");
        // Writes to /dev/full always fail with "no space left on device", which is how this test
        // produces that error.
        Files.createSymbolicLink(out.toPath(), new File("/dev/full").toPath());
        ConverterActivity activity = open(convert(null, out), out, 3000).get();
        startService();

        waitFor(() -> visible(activity, R.id.btn_close));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(activity.getString(R.string.fmc_no_left_space_error_msg), message.getText().toString());
        // NOFOLLOW_LINKS checks the link itself, so this proves the link was deleted; the next
        // line shows /dev/full itself was left alone.
        assertFalse(Files.exists(out.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS));
        assertTrue(new File("/dev/full").exists());
    }

    @Test
    public void aRunGoesOnInBackgroundShowsInANewScreenAndStopsOnCancel() throws Exception {
        File out = new File(dir, "long.mp4");
        ConverterActivity first = open(convert("-re", out), out, 3000).get();
        startService();
        assertTrue(ConvertService.isRunning());

        first.findViewById(R.id.btn_run_in_background).performClick();
        // Running in the background only sends the user to the home screen; the service keeps
        // running.
        assertTrue(shadowOf(first).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertTrue(ConvertService.isRunning());

        // a second screen attaches to the run, whatever its own intent says
        ActivityController<ConverterActivity> second = Robolectric.buildActivity(ConverterActivity.class,
                new Intent(app, ConverterActivity.class)).setup();
        assertEquals("Clip", text(second.get(), R.id.process_title));
        // The attaching screen shows the one-file toast and starts no second service.
        assertEquals(app.getString(R.string.fmc_process_one_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // Waiting until the output exists ensures the cancel hits a conversion in progress, whose
        // partial file must then be deleted.
        waitFor(out::exists);
        second.get().findViewById(R.id.btn_cancel).performClick();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(ConvertService.ACTION_STOP_SERVICE, stop.getAction());
        // The stop intent goes to the same service instance as start id 2, and draining the looper
        // lets both screens react to the stop.
        service.withIntent(stop).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ConvertService.isRunning());
        assertFalse(out.exists());
        // Every screen attached to the run finishes when it is cancelled, including the one that
        // was sent to the background.
        assertTrue(first.isFinishing());
        assertTrue(second.get().isFinishing());
    }

    @Test
    public void withoutACommandOrFromRecentsItStartsNothingAndLeaves() throws Exception {
        ActivityController<ConverterActivity> none = Robolectric.buildActivity(ConverterActivity.class,
                new Intent(app, ConverterActivity.class));
        // Set before setup, so the screen already counts as not being the task root when it is
        // created.
        shadowOf(none.get()).setIsTaskRoot(false);
        none.setup();
        assertEquals(app.getString(R.string.fmc_invalid_command), ShadowToast.getTextOfLatestToast());
        assertTrue(none.get().isFinishing());

        // a command relaunched from recents is an old one: it is not run again
        File out = new File(dir, "old.mp4");
        // This flag marks a launch from the recents list, so even a valid command carried in it
        // must not be run.
        Intent old = intent(convert(null, out), out, 3000).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        assertTrue(Robolectric.buildActivity(ConverterActivity.class, old).setup().get().isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
