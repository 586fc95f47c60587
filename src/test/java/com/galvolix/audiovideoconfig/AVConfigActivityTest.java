/*
 * Robolectric tests that drive the summary screen AVConfigActivity and its edit screen
 * AVUpdateConfigActivity through their views. Each test builds a start intent of extras, lets the
 * main looper settle so spinner listeners fire, then reads labels and visibility. The round trip
 * is: Edit starts the editor for a result, the editor's Done returns a JSON string as result data,
 * the summary takes that result, and the summary's own Done returns the final JSON. The expected
 * strings pin how extras are normalised, shown and encoded.
 */
package com.galvolix.audiovideoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AVConfigActivityTest {

    /**
     * Media type 1 is video, 2 audio, and 3 is rejected; the other arguments alternate key and
     * value, and an odd count throws on the last key.
     */
    private static Intent intent(int mediaType, String... keysAndValues) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AVConfigActivity.class)
                .putExtra("ARG_MEDIA_TYPE", mediaType);
        for (int i = 0; i < keysAndValues.length; i += 2)
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    /**
     * Several values lie outside what the screen accepts: an unknown container, 60 fps over the
     * limit, a 450° rotation, ogg audio and a 12345 Hz rate, with a main bitrate of 2200 apart
     * from the bitrate of 2000.
     */
    private static Intent videoIntent() {
        return intent(1, "ARG_VIDEO_FORMAT", "MKV", "ARG_VIDEO_CODEC", "h264", "ARG_VIDEO_FRAME_SIZE", "1280x720",
                "ARG_VIDEO_BITRATE", "2000", "ARG_VIDEO_FRAME_RATE", "60", "ARG_VIDEO_ROTATION", "450",
                "ARG_AUDIO_FORMAT", "ogg", "ARG_AUDIO_SAMPLE_RATE", "12345", "ARG_AUDIO_CHANNEL", "1",
                "ARG_ORIGINAL_VIDEO_FRAME_SIZE", "1280x720", "ARG_ORIGINAL_VIDEO_FRAME_RATE", "30",
                "ARG_VIDEO_MAIN_BITRATE", "2200");
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, resume and visible before the looper
        // settles.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Lets the spinners lay out and call their selection listeners. */
    private static void settle() {
        // Advances the paused main looper's clock by 200 ms, running the posted and delayed tasks
        // that fall due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /**
     * Reads any TextView, buttons included, as a String.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as hidden.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String selected(Activity activity, int id) {
        // The spinners' items are Strings, so the selected item is cast directly.
        return (String) ((Spinner) activity.findViewById(id)).getSelectedItem();
    }

    /**
     * Matches the adapter's items by equals, so the given text must be in the shown form; an
     * absent item fails the test instead of leaving the old selection.
     */
    private static void select(Activity activity, int id, String item) {
        Spinner spinner = activity.findViewById(id);
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            if (item.equals(spinner.getAdapter().getItem(i))) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    private static void type(Activity activity, int id, String value) {
        ((EditText) activity.findViewById(id)).setText(value);
        // Settling after setText lets any work posted by text watchers run before the next
        // assertion.
        settle();
    }

    /** Presses Edit on the summary and starts the edit screen it asks for. */
    private static AVUpdateConfigActivity edit(AVConfigActivity summary) {
        summary.findViewById(R.id.edit_action).performClick();
        IntentForResult request = shadowOf(summary).getNextStartedActivityForResult();
        // The summary must ask with request code 100; the editor is then started from the very
        // intent it sent.
        assertEquals(100, request.requestCode);
        return start(AVUpdateConfigActivity.class, request.intent);
    }

    /** Presses Done on the edit screen and hands its result back to the summary. */
    private static JSONObject done(AVUpdateConfigActivity editor, AVConfigActivity summary) throws Exception {
        editor.findViewById(R.id.done_action).performClick();
        // Done must finish the editor with RESULT_OK; a rejected value leaves it open, as the
        // range test shows.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent data = shadowOf(editor).getResultIntent();
        // peekNextStartedActivity is the editor intent the summary started, so receiveResult
        // reaches the summary's result callback as a real return would.
        shadowOf(summary).receiveResult(shadowOf(summary).peekNextStartedActivity(), Activity.RESULT_OK, data);
        // The result carries its JSON as the intent's data string.
        return new JSONObject(data.getDataString());
    }

    private static JSONObject save(AVConfigActivity summary) throws Exception {
        // The summary's Done is hidden until an edit has come back, so save needs a prior done.
        assertTrue(shown(summary, R.id.done_action));
        summary.findViewById(R.id.done_action).performClick();
        assertTrue(summary.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(summary).getResultCode());
        return new JSONObject(shadowOf(summary).getResultIntent().getDataString());
    }

    @Test
    public void videoSummaryShowsResolvedSettings() {
        AVConfigActivity summary = start(AVConfigActivity.class, videoIntent());

        assertEquals("Video settings", summary.getSupportActionBar().getTitle());
        // an unknown container becomes mp4, 60 fps is clamped, 450° reduced, ogg is not allowed in mp4
        assertEquals("mp4", text(summary, R.id.txt_video_format_value));
        assertEquals("h.264", text(summary, R.id.txt_video_codec_value));
        assertEquals("1280x720 (720p)", text(summary, R.id.txt_frame_size_value));
        assertEquals("2000 kb/s", text(summary, R.id.txt_video_bitrate_value));
        assertEquals("30.0 fps", text(summary, R.id.txt_video_frame_rate_value));
        assertEquals("90°", text(summary, R.id.txt_video_rotation_value));
        // Audio falls back too: codec aac at 160 kb/s, the unlisted 12345 Hz becomes 44100 Hz, and
        // channel 1 reads as mono.
        assertEquals("aac", text(summary, R.id.txt_audio_codec_value));
        assertEquals("CBR", text(summary, R.id.txt_audio_bitrate_mode_value));
        assertEquals("160 kb/s", text(summary, R.id.txt_audio_bitrate_value));
        assertEquals("44100 Hz", text(summary, R.id.txt_audio_sample_rate_value));
        assertEquals("mono", text(summary, R.id.txt_audio_channels_value));
        assertTrue(shown(summary, R.id.audio_settings));
        // Bit depth shows only for lossless audio, and the summary's Done appears only after an
        // edit.
        assertFalse(shown(summary, R.id.bit_depth_container));
        assertFalse(shown(summary, R.id.video_format_spinner));
        assertFalse(shown(summary, R.id.done_action));
        assertTrue(shown(summary, R.id.edit_action));

        // Missing extras take the defaults asserted below; the default frame size label is written
        // with a capital X.
        Intent noAudio = intent(1, "ARG_VIDEO_FORMAT", "webm", "ARG_VIDEO_ROTATION", "0").putExtra("ARG_VIDEO_HAS_AUDIO", false);
        summary = start(AVConfigActivity.class, noAudio);
        assertEquals("vp8", text(summary, R.id.txt_video_codec_value));
        assertEquals("854X480 (480p)", text(summary, R.id.txt_frame_size_value));
        assertEquals("1000 kb/s", text(summary, R.id.txt_video_bitrate_value));
        assertEquals("0° (no rotation)", text(summary, R.id.txt_video_rotation_value));
        assertFalse(shown(summary, R.id.audio_settings));
    }

    @Test
    public void editingVideoReturnsJsonThatTheSummaryShowsAndSaves() throws Exception {
        AVConfigActivity summary = start(AVConfigActivity.class, videoIntent());
        AVUpdateConfigActivity editor = edit(summary);

        assertEquals("Edit video settings", editor.getSupportActionBar().getTitle());
        // The editor starts from the summary's resolved values, not the raw extras; its bitrate
        // field shows ARG_VIDEO_MAIN_BITRATE, 2200, and frame size starts at No change.
        assertEquals("mp4", selected(editor, R.id.video_format_spinner));
        assertEquals("h.264", selected(editor, R.id.video_codec_spinner));
        assertEquals("No change", selected(editor, R.id.frame_size_spinner));
        assertEquals("30.0", text(editor, R.id.video_frame_rate_edit));
        assertEquals("2200", text(editor, R.id.video_bitrate_edit));
        assertEquals("aac", selected(editor, R.id.audio_codec_spinner));

        select(editor, R.id.video_format_spinner, "webm");
        select(editor, R.id.video_codec_spinner, "vp9");
        select(editor, R.id.frame_size_spinner, "640x360 (360p)");
        type(editor, R.id.video_frame_rate_edit, "24");
        type(editor, R.id.video_bitrate_edit, "1500");
        select(editor, R.id.video_rotation_spinner, "270°");
        // Choosing webm has already switched the audio codec to ogg without a select.
        assertEquals("ogg", selected(editor, R.id.audio_codec_spinner));
        select(editor, R.id.audio_bitrate_spinner, "96 kbps");
        select(editor, R.id.sample_rate_spinner, "48000 Hz");
        select(editor, R.id.audio_channels_spinner, "stereo");
        JSONObject edited = done(editor, summary);

        // The editor's JSON names encoders such as libvpx-vp9 and libvorbis and adds a k to
        // bitrates, while the summary shows plain names.
        JSONObject video = edited.getJSONObject("video_info");
        assertEquals("webm", video.getString("format"));
        assertEquals("libvpx-vp9", video.getString("codec"));
        assertEquals("640x360", video.getString("scale"));
        assertEquals("1500k", video.getString("bitrate"));
        assertEquals("24", video.getString("frame_rate"));
        assertEquals("270", video.getString("rotation"));
        JSONObject audio = edited.getJSONObject("audio_info");
        assertEquals("libvorbis", audio.getString("codec"));
        assertEquals("96k", audio.getString("bitrate"));
        assertEquals("48000", audio.getString("sample_rate"));
        // channels is an int in the JSON, while the other audio values are strings.
        assertEquals(2, audio.getInt("channels"));

        assertEquals("webm", text(summary, R.id.txt_video_format_value));
        assertEquals("vp9", text(summary, R.id.txt_video_codec_value));
        assertEquals("640x360 (360p)", text(summary, R.id.txt_frame_size_value));
        assertEquals("1500 kb/s", text(summary, R.id.txt_video_bitrate_value));
        assertEquals("24.0 fps", text(summary, R.id.txt_video_frame_rate_value));
        assertEquals("270°", text(summary, R.id.txt_video_rotation_value));
        assertEquals("ogg", text(summary, R.id.txt_audio_codec_value));
        assertEquals("96 kb/s", text(summary, R.id.txt_audio_bitrate_value));
        assertEquals("48000 Hz", text(summary, R.id.txt_audio_sample_rate_value));
        assertEquals("stereo", text(summary, R.id.txt_audio_channels_value));

        // Once saved, frame_rate reads 24.0 where the editor wrote 24, and the result adds
        // is_video, has_audio, the audio format and a lowercase bitrate mode.
        JSONObject saved = save(summary);
        assertTrue(saved.getBoolean("is_video"));
        video = saved.getJSONObject("video_info");
        assertEquals("libvpx-vp9", video.getString("codec"));
        assertEquals("640x360", video.getString("scale"));
        assertEquals("1500k", video.getString("bitrate"));
        assertEquals("24.0", video.getString("frame_rate"));
        assertEquals("270", video.getString("rotation"));
        // has_audio stays true, since the audio toggle was not touched.
        assertTrue(video.getBoolean("has_audio"));
        audio = saved.getJSONObject("audio_info");
        assertEquals("ogg", audio.getString("format"));
        assertEquals("cbr", audio.getString("bitrate_mode"));
        assertEquals("96k", audio.getString("bitrate"));
        assertEquals("48000", audio.getString("sample_rate"));
        assertEquals(2, audio.getInt("channels"));
    }

    @Test
    public void outOfRangeBitrateOrFrameRateGivesItsHintInsteadOfAResult() {
        AVUpdateConfigActivity editor = edit(start(AVConfigActivity.class, videoIntent()));

        // 4 is one under the lowest bitrate of 5, so Done only shows a toast.
        type(editor, R.id.video_bitrate_edit, "4");
        editor.findViewById(R.id.done_action).performClick();
        assertEquals("Enter a video bitrate from 5 to 50000 kb/s", ShadowToast.getTextOfLatestToast());
        // isFinishing false shows no result was sent.
        assertFalse(editor.isFinishing());

        // clearing the frame rate clears the bitrate too, so a bitrate is typed again
        type(editor, R.id.video_frame_rate_edit, "");
        // Retyping the bitrate leaves only the empty frame rate to report.
        type(editor, R.id.video_bitrate_edit, "800");
        editor.findViewById(R.id.done_action).performClick();
        assertEquals("Enter a frame rate from 1.0 to 30.0 fps", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());

        // a typed rate above 30 is replaced by 30.0 at once
        type(editor, R.id.video_frame_rate_edit, "120");
        assertEquals("30.0", text(editor, R.id.video_frame_rate_edit));
    }

    @Test
    public void cancelAndViewOnlyReturnNoSettings() {
        AVConfigActivity summary = start(AVConfigActivity.class, videoIntent());
        // Cancel finishes with RESULT_CANCELED; ARG_VIEW_ONLY then hides Edit and Done and
        // relabels Cancel as OK, which also cancels.
        summary.findViewById(R.id.cancel_action).performClick();
        assertTrue(summary.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(summary).getResultCode());

        AVConfigActivity viewOnly = start(AVConfigActivity.class, videoIntent().putExtra("ARG_VIEW_ONLY", true));
        assertFalse(shown(viewOnly, R.id.edit_action));
        assertFalse(shown(viewOnly, R.id.done_action));
        assertEquals("OK", text(viewOnly, R.id.cancel_action));
        viewOnly.findViewById(R.id.cancel_action).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(viewOnly).getResultCode());
    }

    @Test
    public void audioModeShowsAndEditsOnlyAudio() throws Exception {
        AVConfigActivity summary = start(AVConfigActivity.class,
                intent(2, "ARG_AUDIO_FORMAT", "mp3", "ARG_BITRATE_MODE", "vbr", "ARG_AUDIO_QUALITY", "2",
                        "ARG_AUDIO_SAMPLE_RATE", "22050", "ARG_AUDIO_CHANNEL", "2"));
        assertEquals("Audio settings", summary.getSupportActionBar().getTitle());
        assertFalse(shown(summary, R.id.video_settings));
        assertEquals("mp3", text(summary, R.id.txt_audio_codec_value));
        assertEquals("VBR", text(summary, R.id.txt_audio_bitrate_mode_value));
        // With VBR the bitrate row is labelled Quality and shows the level with its bitrate
        // ceiling.
        assertEquals("Quality", text(summary, R.id.audio_bitrate_txt));
        assertEquals("2 ( < 210 kbps)", text(summary, R.id.txt_audio_bitrate_value));
        assertEquals("22050 Hz", text(summary, R.id.txt_audio_sample_rate_value));
        assertEquals("stereo", text(summary, R.id.txt_audio_channels_value));

        AVUpdateConfigActivity editor = edit(summary);
        assertEquals("Edit audio settings", editor.getSupportActionBar().getTitle());
        assertFalse(shown(editor, R.id.video_settings));
        assertEquals(8, ((Spinner) editor.findViewById(R.id.audio_codec_spinner)).getAdapter().getCount());
        assertEquals("mp3", selected(editor, R.id.audio_codec_spinner));
        // The mode is a radio button, checked here from the lowercase vbr extra.
        assertTrue(((android.widget.RadioButton) editor.findViewById(R.id.vbr_mode_radio)).isChecked());
        // wav is lossless: choosing it hides the lossy bitrate block, and the JSON then carries
        // bit_depth and, once saved, is_lossless.
        select(editor, R.id.audio_codec_spinner, "wav");
        assertFalse(shown(editor, R.id.lossy_bitrate_settings));
        select(editor, R.id.bit_depth_spinner, "16 Bit");
        select(editor, R.id.sample_rate_spinner, "8000 Hz");
        select(editor, R.id.audio_channels_spinner, "mono");
        JSONObject edited = done(editor, summary);
        assertFalse(edited.has("video_info"));
        // The 16 Bit choice goes out as the bare number 16.
        assertEquals("16", edited.getJSONObject("audio_info").getString("bit_depth"));

        assertEquals("wav", text(summary, R.id.txt_audio_codec_value));
        assertEquals("16 Bit", text(summary, R.id.txt_audio_bit_depth_value));
        assertTrue(shown(summary, R.id.bit_depth_container));
        assertFalse(shown(summary, R.id.lossy_bitrate_settings));
        JSONObject audio = save(summary).getJSONObject("audio_info");
        assertTrue(audio.getBoolean("is_lossless"));
        assertEquals("16", audio.getString("bit_depth"));
        assertEquals("8000", audio.getString("sample_rate"));
        assertEquals(1, audio.getInt("channels"));

        // Media type 3 is neither video nor audio, so the screen toasts and finishes at once.
        AVConfigActivity invalid = start(AVConfigActivity.class, intent(3));
        assertEquals("Invalid media type", ShadowToast.getTextOfLatestToast());
        assertTrue(invalid.isFinishing());
    }

    @Test
    public void noChangeKeepsTheShownValuesAndDroppingAudioRemovesIt() throws Exception {
        AVConfigActivity summary = start(AVConfigActivity.class, videoIntent());
        AVUpdateConfigActivity editor = edit(summary);
        // Toggling audio off hides its settings; the saved result then has has_audio false and no
        // audio_info.
        editor.findViewById(R.id.audio_check_toggle).performClick();
        assertFalse(shown(editor, R.id.audio_settings));
        JSONObject edited = done(editor, summary);
        // No change goes out as N/A in the editor's JSON, while the summary keeps showing the
        // earlier rotation and size.
        assertEquals("N/A", edited.getJSONObject("video_info").getString("rotation"));
        assertEquals("N/A", edited.getJSONObject("video_info").getString("scale"));

        assertEquals("90°", text(summary, R.id.txt_video_rotation_value));
        assertEquals("1280x720 (720p)", text(summary, R.id.txt_frame_size_value));
        assertFalse(shown(summary, R.id.audio_settings));
        JSONObject saved = save(summary);
        assertFalse(saved.getJSONObject("video_info").getBoolean("has_audio"));
        assertFalse(saved.has("audio_info"));

        // Extras given in display form, such as VBR, 7 (best), 12000 Hz and mono, must survive an
        // unchanged edit round trip, with the quality label rebuilt as 7 ( < 120 kbps).
        summary = start(AVConfigActivity.class,
                intent(2, "ARG_AUDIO_FORMAT", "mp3", "ARG_BITRATE_MODE", "VBR", "ARG_AUDIO_QUALITY", "7 (best)",
                        "ARG_AUDIO_SAMPLE_RATE", "12000 Hz", "ARG_AUDIO_CHANNEL", "mono"));
        done(edit(summary), summary);
        assertEquals("VBR", text(summary, R.id.txt_audio_bitrate_mode_value));
        assertEquals("7 ( < 120 kbps)", text(summary, R.id.txt_audio_bitrate_value));
        assertEquals("12000 Hz", text(summary, R.id.txt_audio_sample_rate_value));
        assertEquals("mono", text(summary, R.id.txt_audio_channels_value));
    }
}
