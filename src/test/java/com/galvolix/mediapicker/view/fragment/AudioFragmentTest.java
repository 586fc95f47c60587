/*
 * Lists one song from TestMediaStore in the audio picker and checks its row: title, artist,
 * duration in minutes and seconds, and the placeholder picture given to createIntent. The row's
 * play button opens MusicPlayerDialog. Tapping the row returns the song's path as the result and
 * finishes the activity.
 */
package com.galvolix.mediapicker.view.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.TestMediaStore;
import com.galvolix.mediapicker.view.activity.MediaPickActivity;
import com.galvolix.musicplayerdialog.MusicPlayerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static com.galvolix.mediapicker.TestMediaStore.fragment;
import static com.galvolix.mediapicker.TestMediaStore.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioFragmentTest {

    @Test
    public void audioTabListsSongsWithPlaceholderArtPlaysAndPicks() throws Exception {
        TestMediaStore store = TestMediaStore.register();
        store.add("audio", "Song", "/sdcard/Music/song.mp3", 1, 185_000, "Band");
        // The third argument is the drawable the row shows as its art.
        MediaPickActivity activity = launch(MediaPickActivity.class, MediaPickActivity.createIntent(
                RuntimeEnvironment.getApplication(), 1, R.drawable.mpick_icon_record_audio, null, null));
        final AudioFragment f = fragment(activity, AudioFragment.class);
        // adapter and recyclerView are read directly from the fragment; the row exists only once
        // loading is over and one child is laid out.
        TestMediaStore.waitFor(() -> !f.adapter.isLoading() && f.recyclerView.getChildCount() == 1);

        View row = f.recyclerView.getChildAt(0);
        assertEquals("Song", ((TextView) row.findViewById(R.id.audio_title)).getText().toString());
        assertEquals("Band", ((TextView) row.findViewById(R.id.audio_artist)).getText().toString());
        // 185_000 ms is 185 s, which shows as 3:05.
        assertEquals("3:05", ((TextView) row.findViewById(R.id.audio_duration)).getText().toString());
        assertEquals(R.drawable.mpick_icon_record_audio,
                shadowOf(((ImageView) row.findViewById(R.id.photo)).getDrawable()).getCreatedFromResId());

        // the host's player knows the song by its path
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/Music/song.mp3"),
                new ShadowMediaPlayer.MediaInfo(185_000, 0));
        // MediaInfo(185_000, 0) gives Robolectric's player the song's length and no preparation
        // delay. The play button then shows the dialog under the tag MusicPlayer in the framework
        // fragment manager.
        row.findViewById(R.id.play).performClick();
        TestMediaStore.idle();
        assertTrue(activity.getFragmentManager().findFragmentByTag("MusicPlayer") instanceof MusicPlayerDialog);

        row.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result's data is the path from the row's _data column.
        assertEquals("/sdcard/Music/song.mp3", shadowOf(activity).getResultIntent().getDataString());
        assertTrue(activity.isFinishing());
    }
}
