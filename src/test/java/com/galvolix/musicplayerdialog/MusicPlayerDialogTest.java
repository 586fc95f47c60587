/*
 * Robolectric tests of MusicPlayerDialog playing a real short tone that ffmpeg writes under
 * external storage. Each test tells ShadowMediaPlayer the file's duration, or a failure, for that
 * path. It then opens the dialog with a path or a file Uri and idles the main looper so the
 * fragment tagged "MusicPlayer" has its view. The shadow's create listener catches every
 * MediaPlayer made into players, in creation order, so tests can check which player plays and
 * which was released. Failure cases follow the error dialog's OK button to a chooser and check the
 * Uri it wraps.
 */
package com.galvolix.musicplayerdialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galvolix.fmpegmediaconverter.ffmpeg.TestMedia;
import com.galvolix.mediapicker.TestMediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerDialogTest {

    private Activity activity;
    /**
     * Filled by the create listener in creation order; index 0 is the dialog's first player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // FileProvider keeps its paths per authority: drop those of an earlier test's storage
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // With read access granted the dialog plays without asking; the grant test denies it so
        // the request path is taken.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** A real audio file made by ffmpeg under external storage, which the FileProvider covers. */
    private static File makeAudio(String name) throws Exception {
        // The name holds a subfolder, so its parent directories are made first. The three-second
        // sine matches the 3000 ms duration the tests give the shadow.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        return TestMedia.ffmpeg(file, "-f", "lavfi", "-i", "sine=duration=3");
    }

    private static int drawableOf(View root, int id) {
        // Reads the resource id the ImageView's drawable was created from, so icons can be
        // compared as ids.
        return shadowOf(((ImageView) root.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void showsTitleAndPlaceholderThenPlaysPausesAndSeeks() throws Exception {
        File song = makeAudio("Music/tone.mp3");
        // MediaInfo(3000, 0) means a 3000 ms duration and no preparation delay, so the player is
        // ready as soon as the looper idles.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        MusicPlayerDialog.newInstance(activity, song.getPath());
        // Idling runs the fragment transaction and the preparation, so the view exists and
        // playback has started.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getFragmentManager().findFragmentByTag("MusicPlayer").getView();

        // With no media row for the file, the title falls back to the file name and the art to the
        // placeholder.
        assertEquals("tone.mp3", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals(R.drawable.mp_ic_placeholder, drawableOf(root, R.id.album_art));
        MediaPlayer player = players.get(0);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.mp_ic_pause, drawableOf(root, R.id.play_icon));

        // The play button toggles: the playing player pauses and the icon switches from pause to
        // play.
        root.findViewById(R.id.play).performClick();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.mp_ic_play, drawableOf(root, R.id.play_icon));

        // The bar's maximum is the 3000 ms duration. The listener is called directly with fromUser
        // true, as a drag would, and the 2000 ms position then shows as "00:02".
        SeekBar seekBar = root.findViewById(R.id.seek_bar);
        assertEquals(3000, seekBar.getMax());
        seekBar.setProgress(2000);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2000, player.getCurrentPosition());
        assertEquals("00:02", ((TextView) root.findViewById(R.id.time_progress)).getText().toString());
    }

    @Test
    public void aGrantAfterPlaybackReleasesTheFirstPlayer() throws Exception {
        // Playback still starts with read access denied. The later grant for request code 1 makes
        // a second player, and the first must then reach END, meaning it was released.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        File song = makeAudio("Music/early.mp3");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));

        MusicPlayerDialog.newInstance(activity, song.getPath());
        shadowOf(Looper.getMainLooper()).idle();
        MediaPlayer first = players.get(0);
        assertTrue(first.isPlaying());

        activity.getFragmentManager().findFragmentByTag("MusicPlayer").onRequestPermissionsResult(1,
                new String[] {Manifest.permission.READ_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    /** An app that views audio, and the file the error dialog's OK hands to it. */
    private Intent viewedOnError() throws Exception {
        // Call this after opening a dialog on a file that fails. Idling first lets the error
        // dialog appear; its message is then checked, OK is pressed, and the intent wrapped in the
        // chooser is returned.
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("audio/*");
        ComponentName viewer = new ComponentName("org.example.player", "org.example.player.Play");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(viewer, filter);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog error = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.mp_error_playing_music_message), shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void aFileItCannotPlayOffersAnotherApp() throws Exception {
        File song = makeAudio("Music/broken.mp3");
        // setDataSource on this path throws IOException, which the dialog reports through its
        // error dialog.
        ShadowMediaPlayer.addException(DataSource.toDataSource(song.getPath()), new IOException("unplayable"));
        MusicPlayerDialog.newInstance(activity, song.getPath());
        // The viewer gets a FileProvider content Uri under the external root, not a plain file
        // path.
        assertEquals("content://com.compressor.videoeditorapps.fileprovider/external/Music/broken.mp3",
                viewedOnError().getData().toString());
    }

    @Test
    public void aFileUriFindsItsMediaRowAndOnErrorOffersItsFile() throws Exception {
        File song = makeAudio("Music/named.mp3");
        // A store row whose path matches the file: the file Uri is looked up by path, so the title
        // and artist come from the row rather than the file name.
        TestMediaStore.register().add("audio", "Named tone", song.getPath(), 1, 3000, "Band");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        MusicPlayerDialog.newInstance(activity, Uri.fromFile(song));
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getFragmentManager().findFragmentByTag("MusicPlayer").getView();
        assertEquals("Named tone", ((TextView) root.findViewById(R.id.title)).getText().toString());
        assertEquals("Band", ((TextView) root.findViewById(R.id.artist)).getText().toString());
        assertTrue(players.get(0).isPlaying());

        File broken = makeAudio("Music/broken.mp3");
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.getPath()), new IOException("unplayable"));
        // A file Uri that fails to play still hands the viewer a content Uri, not the file Uri it
        // was given.
        MusicPlayerDialog.newInstance(activity, Uri.fromFile(broken));
        assertEquals("content://com.compressor.videoeditorapps.fileprovider/external/Music/broken.mp3",
                viewedOnError().getData().toString());
    }
}
