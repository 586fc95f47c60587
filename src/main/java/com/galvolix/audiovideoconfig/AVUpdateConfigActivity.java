/*
 * Lets the user pick video and audio encoding settings for one media item, starting from values
 * passed as intent extras, and hands them back to the caller as JSON text. `launch` starts the
 * screen for a result. `onCreate` reads the mode flags, binds the video and audio views, then
 * fills the spinners. Spinner and text listeners chain together: container leads to codec, codec
 * to frame sizes, rotations and audio formats, and audio codec to bit depth or bitrate mode plus
 * sample rates and channels. Frame rate and frame size changes recompute a suggested video
 * bitrate. `submitResult` validates the inputs, builds the JSON and stores it as the result
 * intent's data Uri.
 */
package com.galvolix.audiovideoconfig;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.galvolix.audiovideoconfig.MediaConfigHelper.AudioCodecConfig;
import com.galvolix.audiovideoconfig.MediaConfigHelper.VideoCodecConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for editing one item's settings. The result stays RESULT_CANCELED, set in onCreate,
 * unless submitResult finishes with RESULT_OK.
 */
public class AVUpdateConfigActivity extends ToolbarActivity {

    /**
     * Only the value 1 is tested anywhere, so every other value, including the 0 left when the
     * intent has no extras, takes the audio-only path.
     */
    private int mediaType; // 1: video, 2: audio
    /**
     * Read from ARG_VIDEO_Can_HAS_AUDIO. When false, the audio checkbox is disabled and its toggle
     * view gets no click listener.
     */
    private boolean canHaveAudio = true;
    /**
     * When false, a read-only text view replaces the format choice: the video container in video
     * mode, or the audio codec in audio-only mode.
     */
    private boolean formatEditable = true;

    //region Video bindings
    private NestedScrollView videoSettings;
    private Spinner videoFormatSpinner;
    private TextView videoFormatValueText; // used when formatEditable is false
    private Spinner videoCodecSpinner;
    private Spinner frameSizeSpinner;
    private EditText frameRateEdit;
    private Spinner videoRotationSpinner;
    private EditText videoBitrateEdit;

    //endregion

    //region Audio bindings
    private LinearLayout audioSettings;
    private CheckBox audioCheck;
    private Spinner audioCodecSpinner;
    /**
     * Mirrors the selected audio codec (set in updateAudioOptions). It is shown instead of the
     * spinner only in audio-only mode with formatEditable false.
     */
    private TextView audioCodecValueText;
    /**
     * Holds the CBR/VBR radios and the bitrate or quality spinner. Visible only for codecs without
     * bit depth support.
     */
    private LinearLayout lossyBitrateSettings;
    private RadioGroup bitrateModeGroup;
    private RadioButton cbrModeRadio;
    private RadioButton vbrModeRadio;
    private Spinner audioBitrateSpinner;
    /**
     * Visible only for codecs that support bit depth, which submitResult treats as lossless.
     */
    private LinearLayout bitDepthContainer;
    private Spinner bitDepthSpinner;
    private Spinner sampleRateSpinner;
    private Spinner audioChannelsSpinner;
    //endregion

    static void launch(Activity from, int mediaType, Bundle args, int requestCode) {
        if (from == null)
            throw new IllegalArgumentException();

        if (args == null)
            args = new Bundle();
        args.putInt("ARG_MEDIA_TYPE", mediaType);

        Intent intent = new Intent(from, AVUpdateConfigActivity.class);
        intent.putExtras(args);
        from.startActivityForResult(intent, requestCode);
    }

    /**
     * Builds the frame size labels for the spinner from the codec's standard resolutions, in the
     * orientation of the original size. Index 0 is always the "no change" label. For non-16:9
     * sources, index 1 is the main size and each standard size is followed by a version adjusted
     * to the source aspect ratio.
     */
    private List<String> getFrameSizeOptions(String codecFromCaller) {
        if (null == codecFromCaller)
            codecFromCaller = "";

        // The normalized name is what the h.263 and h.264 checks below compare against.
        String codec = VideoCodecConfig.normalizeCodecName(codecFromCaller);
        // The resolutions are copied into a new list, so the labels inserted below go into this
        // copy.
        List<String> options =
                new ArrayList<>(VideoCodecConfig.getResolutions(codec,
                        MediaConfigHelper.getOrientation(getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE"))));

        // h.263 gets only the "no change" entry in front of its standard sizes, with no main or
        // aspect-adjusted sizes.
        if ("h.263".equalsIgnoreCase(codec)) {
            options.add(0, getString(R.string.avc_no_change));
        } else {
            String original = getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE");
            if (TextUtils.isEmpty(original)) {
                options.add(0, getString(R.string.avc_no_change));
            } else {
                Point size = MediaConfigHelper.parseResolution(original);
                if (size == null) {
                    options.add(0, getString(R.string.avc_no_change));
                } else {
                    // The main size comes from the original size passed through chooseVideoSize
                    // with the codec currently selected in the spinner, not with the parameter.
                    Point mainSize = MediaConfigHelper.parseResolution(
                            MediaConfigHelper.chooseVideoSize(original,
                                    (String) videoCodecSpinner.getSelectedItem()));

                    if (mainSize == null) {
                        options.add(0, getString(R.string.avc_no_change));
                    } else {
                        int fWidth = mainSize.x;
                        int fHeight = mainSize.y;

                        // Long side over short side, so the ratio is at least 1 in either
                        // orientation. For example, 1920x1080 gives 1.777…, formatted as "1.78".
                        double ratio = (double) (Math.max(fWidth, fHeight)) / Math.min(fWidth, fHeight);
                        String ratioString = String.format(Locale.US, "%.2f", ratio);
                        String ratioSafe916 = String.format(Locale.US, "%.2f", (16.0 / 9.0));
                        // The comparison is done on two-decimal strings, so sizes close to 16:9
                        // also match. For example, 854x480 gives 1.779…, which becomes "1.78".
                        if (ratioSafe916.equals(ratioString)) {
                            options.add(0, getString(R.string.avc_no_change));
                            options.add(1, String.format(Locale.US, getString(R.string.avc_main_frame_size), fWidth, fHeight));
                        } else {
                            // keep the original aspect ratio for every standard resolution
                            List<String> transformedRes = new ArrayList<>();
                            // Portrait sizes keep the standard width and scale the height;
                            // landscape sizes keep the standard height and scale the width. For
                            // example, a source ratio of 1.5 with a landscape standard height of
                            // 720 gives w = 1080, so "1080x720".
                            for (String fs : options) {
                                String choosedSize = MediaConfigHelper.chooseVideoSize(fs, (String) videoCodecSpinner.getSelectedItem());
                                Point standardSize = MediaConfigHelper.parseResolution(choosedSize);
                                if (standardSize != null) {
                                    int w;
                                    int h;
                                    if (MediaConfigHelper.getOrientation(choosedSize) == VideoCodecConfig.Orientation.PORTRAIT) {
                                        w = standardSize.x;
                                        h = (int) (w * ratio);
                                    } else {
                                        h = standardSize.y;
                                        w = (int) (h * ratio);
                                    }
                                    // Odd dimensions are rounded down to even by integer division,
                                    // so 721 becomes 720.
                                    if ("h.264".equalsIgnoreCase(codec)) {
                                        // h.264 needs even dimensions
                                        if(w%2 != 0) {
                                            w = (w/2)*2;
                                        }
                                        if(h%2 != 0) {
                                            h = (h/2)*2;
                                        }

                                    }
                                    transformedRes.add(String.format(Locale.US, "%dx%d", w, h));
                                }
                            }

                            // Interleaves each standard label with its aspect-adjusted twin by
                            // index. For example, [A, B] becomes [A, A', B, B'], then "no change"
                            // and the main size are put in front.
                            List<String> results = new ArrayList<>();
                            for (int i = 0; i < options.size(); i++) {
                                results.add(options.get(i));
                                results.add(transformedRes.get(i));
                            }


                            results.add(0, getString(R.string.avc_no_change));
                            results.add(1, String.format(Locale.US, getString(R.string.avc_main_frame_size), fWidth, fHeight));
                            return results;
                        }
                    }
                }
            }
        }


        // Reached for h.263, for sources at 16:9, and whenever the original or main size is empty
        // or cannot be parsed.
        return options;
    }

    /**
     * A null or empty message shows nothing. Otherwise a short toast is centred on screen using
     * the application context.
     */
    private void showToast(String message) {
        if (!TextUtils.isEmpty(message)) {
            Toast toast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Validates the form and finishes with the result. An invalid video
     * bitrate or frame rate shows a toast and returns, leaving the screen open with nothing set.
     */
    private void submitResult() {
        JSONObject root = new JSONObject();
        try {

            // is_video is true only for media type 1. The audio block below keys off the same
            // test.
            root.put("is_video", mediaType == 1);
            if (mediaType == 1) {
                String videoFormat = (String) videoFormatSpinner.getSelectedItem();
                String videoCodec = VideoCodecConfig.toFfmpegCodecName((String) videoCodecSpinner.getSelectedItem());
                boolean hasAudio = audioCheck.isChecked();

                String frameSize = (String) frameSizeSpinner.getSelectedItem();
                // "No change" (compared ignoring case) maps to "N/A". The "current" label maps to
                // the first space-separated token of the lowercased original size. Any other label
                // keeps its first token, so "1280x720 (x)" becomes "1280x720".
                String fszLabel = !getString(R.string.avc_no_change).equalsIgnoreCase(frameSize) ?
                        (getString(R.string.avc_current).equalsIgnoreCase(frameSize) ?
                                getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE").toLowerCase().split(" ")[0].trim() :
                                frameSize.split(" ")[0].trim()) : "N/A";

                String videoBitrate = videoBitrateEdit.getText().toString().trim();
                // The bitrate must parse as an int in 5..50000, the same bounds
                // computeVideoBitrate clamps to. Text that does not parse gets the same toast.
                int maxVideoBitrate = 50000;
                try {
                    int ibitrate = Integer.parseInt(videoBitrate);
                    if (ibitrate < 5 || ibitrate > maxVideoBitrate) {
                        showToast(getString(R.string.avc_video_bitrate_hint,5,maxVideoBitrate));
                        return;
                    }
                } catch (NumberFormatException e) {
                    showToast(getString(R.string.avc_video_bitrate_hint, 5, maxVideoBitrate));
                    return;
                }

                // Sent with a kilobit suffix, so "800" becomes "800k".
                videoBitrate = String.format(Locale.US, "%sk", videoBitrate);

                String fps = frameRateEdit.getText().toString().trim();
                float rate; //for validation
                try {
                    rate = Float.parseFloat(fps);
                    // The frame rate must parse as a float in 1..30. The trimmed text as typed is
                    // what goes into frame_rate.
                    if(rate < 1.0F || rate > 30.0F) {
                        showToast(getString(R.string.avc_frame_rate_hint, MediaConfigHelper.minFpsText, MediaConfigHelper.maxFpsText));
                        return;
                    }
                } catch(NumberFormatException e) {
                    showToast(getString(R.string.avc_frame_rate_hint, MediaConfigHelper.minFpsText, MediaConfigHelper.maxFpsText));
                    return;
                }

                String videoRotation = (String) videoRotationSpinner.getSelectedItem();
                // Exact match against "no change" gives "N/A". Otherwise the first token is kept
                // and the degree sign removed, so "90° …" becomes "90".
                String rotation = (getString(R.string.avc_no_change).equals(videoRotation)) ?
                        "N/A" : videoRotation.split(" ")[0].replace("°","").trim(); //strip deg and extra label
                JSONObject videoInfo = new JSONObject();
                videoInfo.put("format", videoFormat);
                videoInfo.put("codec", videoCodec);
                videoInfo.put("has_audio", hasAudio);
                videoInfo.put("bitrate", videoBitrate);
                videoInfo.put("frame_rate", fps);
                videoInfo.put("rotation", rotation);
                videoInfo.put("scale", fszLabel);
                root.put("video_info", videoInfo);
            }

            // The audio block is written for audio jobs (any type but video), and for video jobs
            // only while audio is kept.
            if (mediaType != 1 || audioCheck.isChecked()) {
                String audioFormat = (String) audioCodecSpinner.getSelectedItem();
                // Bit depth support decides the branch: lossless codecs write bit_depth, lossy
                // codecs write a bitrate mode with either quality or bitrate.
                boolean isLossless = AudioCodecConfig.supportsBitDepth(audioFormat);

                String audioCodec = AudioCodecConfig.getEncoderName(audioFormat);

                String sampleRate = (String) sampleRateSpinner.getSelectedItem();
                // Keeps the first token of the sample rate label, so "44100 Hz" becomes "44100".
                // "No change" becomes "N/A".
                String sRate = !getString(R.string.avc_no_change).equals(sampleRate) ?
                        sampleRate.split(" ")[0].trim() : "N/A";

                String channelLayout = (String) audioChannelsSpinner.getSelectedItem();
                // Only the exact labels "mono" and "stereo" map to 1 and 2. Every other label,
                // including "no change", is sent as -1.
                int channels = "mono".equals(channelLayout) ? 1 : ("stereo".equals(channelLayout) ? 2 : -1);
                JSONObject audioInfo = new JSONObject();
                audioInfo.put("is_lossless", isLossless);
                audioInfo.put("codec", audioCodec);
                audioInfo.put("format", audioFormat);
                if (isLossless) { //LOSSLESS
                    String bitDepth = bitDepthSpinner.getSelectedItem().toString().trim();
                    bitDepth = !getString(R.string.avc_no_change).equalsIgnoreCase(bitDepth) ? bitDepth.split(" ")[0].trim() : "N/A";
                    audioInfo.put("bit_depth", bitDepth);
                } else { //LOSSY
                    // A checked VBR radio sends the quality level. Anything else is treated as CBR
                    // and sends a bitrate. The mode is stored in upper case.
                    if (bitrateModeGroup.getCheckedRadioButtonId() == R.id.vbr_mode_radio) {
                        String quality = (String) audioBitrateSpinner.getSelectedItem();
                        quality = !getString(R.string.avc_no_change).equals(quality) ?
                                quality.split(" ")[0] : "N/A"; //remove abreviated label
                        audioInfo.put("bitrate_mode", "vbr".toUpperCase());
                        audioInfo.put("quality", quality);
                    } else { //CBR
                        String bitrate = (String) audioBitrateSpinner.getSelectedItem();
                        // Spaces are removed and "kbps" becomes "k", so "128 kbps" becomes "128k".
                        bitrate = !getString(R.string.avc_no_change).equals(bitrate) ?
                                bitrate.replace(" ", "").replace("kbps", "k") : "N/A"; //normalize bitrate string
                        audioInfo.put("bitrate_mode", "cbr".toUpperCase());
                        audioInfo.put("bitrate", bitrate);
                    }
                }
                audioInfo.put("sample_rate", sRate);
                audioInfo.put("channels", channels);
                root.put("audio_info", audioInfo);
            }

        } catch (JSONException je) {
            // A JSON error finishes the screen as cancelled instead of returning partial data.
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }

        Intent data = new Intent();
        // The JSON text itself is parsed into the data Uri, so the caller must read getData() and
        // parse its string form back into JSON.
        data.setData(Uri.parse(root.toString()));
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    /**
     * Looks up the audio views, wires their listeners and sets the checkbox state. It relies on
     * mediaType, canHaveAudio and formatEditable already being read in onCreate.
     */
    private void bindAudioViews() {
        audioSettings = (LinearLayout) findViewById(R.id.audio_settings);

        audioCheck = (CheckBox) findViewById(R.id.audio_check);
        audioCodecValueText = (TextView) findViewById(R.id.txt_audio_codec_value);
        audioCodecSpinner = (Spinner) findViewById(R.id.audio_codec_spinner);
        lossyBitrateSettings = findViewById(R.id.lossy_bitrate_settings);
        bitrateModeGroup = findViewById(R.id.bitrate_mode_radio_group);
        cbrModeRadio = findViewById(R.id.cbr_mode_radio);
        vbrModeRadio = findViewById(R.id.vbr_mode_radio);
        audioBitrateSpinner = findViewById(R.id.audio_bitrate_spinner);
        bitDepthContainer = findViewById(R.id.bit_depth_container);
        bitDepthSpinner = findViewById(R.id.bit_depth_spinner);
        sampleRateSpinner = findViewById(R.id.sample_rate_spinner);
        audioChannelsSpinner = findViewById(R.id.audio_channels_spinner);

        // The checkbox ignores direct taps. In video mode it changes only through the
        // audio_check_toggle view's click listener below.
        audioCheck.setClickable(false);
        // The checked state drives whether the audio section is shown. submitResult also reads it
        // to decide whether audio_info is written.
        audioCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                audioSettings.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        // In video mode the initial state comes from ARG_VIDEO_HAS_AUDIO (default true). The
        // toggle is wired only when audio is allowed and not locked.
        if (mediaType == 1) {
            boolean hasAudio = getIntent().getBooleanExtra("ARG_VIDEO_HAS_AUDIO", true);
            boolean audioIsLocked = getIntent().getBooleanExtra("ARG_AUDIO_IN_VIDEO_IS_LOCKED", false); // can it be edited?
            audioCheck.setChecked(hasAudio);
            if (canHaveAudio && !audioIsLocked) {

                findViewById(R.id.audio_check_toggle).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        audioCheck.setChecked(!audioCheck.isChecked());
                    }
                });
            }
            audioCheck.setEnabled(canHaveAudio && !audioIsLocked);
        } else {
            // In audio-only mode audio is always on and cannot be turned off.
            audioCheck.setChecked(true);
            audioCheck.setEnabled(false);
        }

        // Switching between CBR and VBR rebuilds the bitrate or quality list for the current
        // codec.
        bitrateModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                updateAudioQualityOptions();
            }
        });


        audioCodecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateAudioOptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });




        // Audio-only mode with a fixed format shows the codec as text instead of a spinner.
        if (mediaType != 1 && !formatEditable) {
            audioCodecSpinner.setVisibility(View.GONE);
            audioCodecValueText.setVisibility(View.VISIBLE);
        } else {
            audioCodecSpinner.setVisibility(View.VISIBLE);
            audioCodecValueText.setVisibility(View.GONE);
        }

        // Every audio editor is shown and its read-only value text is hidden, regardless of mode.
        bitrateModeGroup.setVisibility(View.VISIBLE);
        findViewById(R.id.audio_bitrate_settings).setVisibility(View.VISIBLE);
        bitDepthSpinner.setVisibility(View.VISIBLE);
        sampleRateSpinner.setVisibility(View.VISIBLE);
        audioChannelsSpinner.setVisibility(View.VISIBLE);
        //hide value text views
        findViewById(R.id.txt_audio_bitrate_mode_value).setVisibility(View.GONE);
        findViewById(R.id.txt_audio_bitrate_value).setVisibility(View.GONE);
        findViewById(R.id.txt_audio_bit_depth_value).setVisibility(View.GONE);
        findViewById(R.id.txt_audio_sample_rate_value).setVisibility(View.GONE);
        findViewById(R.id.txt_audio_channels_value).setVisibility(View.GONE);
    }

    /**
     * Fills the bitrate spinner for the checked mode and does nothing when no radio is checked.
     * CBR lists bitrates under the bitrate label. VBR lists quality levels under the quality label
     * and shows a hint with the first and last level when there are at least two.
     */
    private void updateAudioQualityOptions() {
        int checkedId = bitrateModeGroup.getCheckedRadioButtonId();
        if (checkedId == -1) return;
        String codec = (String) audioCodecSpinner.getSelectedItem();
        List<String> options;
        if (checkedId == R.id.cbr_mode_radio) {

            options = AudioCodecConfig.getBitrates(codec);
            ((TextView) findViewById(R.id.audio_bitrate_txt)).setText(getString(R.string.avc_audio_bitrate));
        } else {
            options = AudioCodecConfig.getQualityLevels(codec);
            ((TextView) findViewById(R.id.audio_bitrate_txt)).setText(getString(R.string.avc_audio_quality));
        }
        // A null list from the helper becomes empty, so the adapter and the insert below always
        // get a list.
        if (options == null) options = new ArrayList<>();
        String suggestion = null;
        if (checkedId != R.id.cbr_mode_radio && options.size() >= 2)
            suggestion = getString(R.string.avc_audio_quality_hint, options.get(0),
                    options.get(options.size() - 1));
        ((TextView) findViewById(R.id.audio_quality_hint)).setText(suggestion);
        audioBitrateSpinner.setAdapter(
                new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, options));
        // "no change" sits at index 0 and is the default, which submitResult sends as "N/A".
        options.add(0, getString(R.string.avc_no_change));
        audioBitrateSpinner.setSelection(0);

    }

    /**
     * Lists the audio formats: those allowed for the selected container and codec in video mode,
     * or the full list otherwise. The requested ARG_AUDIO_FORMAT is matched after lowercasing and
     * trimming, and an absent or unknown format selects index 0.
     */
    private void populateAudioFormats() {
        Bundle args = getIntent().getExtras();
        if (args == null) args = new Bundle();
        String audioFormat = args.getString("ARG_AUDIO_FORMAT");

        int selection = 0;
        List<String> formats = AudioCodecConfig.getAudioFormats();
        if (mediaType == 1) {
            formats = VideoCodecConfig.getAudioFormatsForCodec(
                    (String) videoFormatSpinner.getSelectedItem(),
                    (String) videoCodecSpinner.getSelectedItem());
        }
        if (!TextUtils.isEmpty(audioFormat)) {
            selection = formats.indexOf(audioFormat.toLowerCase().trim());
            selection = selection == -1 ? 0 : selection;
        }

        formats = formats == null ? new ArrayList<String>() : formats;
        audioCodecSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, formats));
        audioCodecSpinner.setSelection(selection);
        // Called directly so the dependent audio spinners match the new list at once, not only
        // through the codec spinner's listener.
        updateAudioOptions();
    }

    /**
     * Rebuilds everything that depends on the selected audio codec. Lossless codecs show bit
     * depths; lossy codecs pick a bitrate mode and refresh the bitrate list. Sample rates and
     * channel layouts are rebuilt in both cases. Each list gets "no change" at index 0, and that
     * entry is selected.
     */
    private void updateAudioOptions() {


        String codec = (String) audioCodecSpinner.getSelectedItem();
        audioCodecValueText.setText(codec);
        if (AudioCodecConfig.supportsBitDepth(codec)) {
            lossyBitrateSettings.setVisibility(View.GONE);
            bitDepthContainer.setVisibility(View.VISIBLE);
            List<String> bitDepths = AudioCodecConfig.getBitDepths(codec);

            bitDepths = bitDepths == null ? new ArrayList<String>() : bitDepths;
            bitDepths.add(0, getString(R.string.avc_no_change));
            bitDepthSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, bitDepths));
            bitDepthSpinner.setSelection(0);
        } else {
            lossyBitrateSettings.setVisibility(View.VISIBLE);
            bitDepthContainer.setVisibility(View.GONE);
            List<String> supportedBitrateModes = AudioCodecConfig.getBitrateModes(codec);

            // VBR is chosen only when ARG_BITRATE_MODE is "vbr" and the codec lists it. Every
            // other case starts in CBR.
            String userModeBitrate = getIntent().getStringExtra("ARG_BITRATE_MODE");
            int checkedId = cbrModeRadio.getId();
            if (!TextUtils.isEmpty(userModeBitrate) && supportedBitrateModes.contains(userModeBitrate.toLowerCase().trim())) {
                if ("vbr".equalsIgnoreCase(userModeBitrate))
                    checkedId = vbrModeRadio.getId();
            }
            // The VBR radio is hidden for codecs whose mode list lacks "vbr".
            if (supportedBitrateModes != null && supportedBitrateModes.contains("vbr"))
                vbrModeRadio.setVisibility(View.VISIBLE);
            else
                vbrModeRadio.setVisibility(View.GONE);

            // When the wanted radio is already checked, the list is rebuilt directly instead of
            // relying on the group's change listener.
            if (checkedId == bitrateModeGroup.getCheckedRadioButtonId()) {

                updateAudioQualityOptions();
            } else {
                bitrateModeGroup.check(checkedId);
            }
        }
        // The sample rate and channel lists are refreshed for both lossy and lossless codecs.
        List<String> sampleRates = AudioCodecConfig.getSampleRates(codec);
        sampleRates = sampleRates == null ? new ArrayList<String>() : sampleRates;
        sampleRates.add(0, getString(R.string.avc_no_change));
        sampleRateSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, sampleRates));
        sampleRateSpinner.setSelection(0);
        List<String> channelLayouts = AudioCodecConfig.getChannelLayouts(codec);
        channelLayouts = channelLayouts == null ? new ArrayList<String>() : channelLayouts;
        channelLayouts.add(0, getString(R.string.avc_no_change));
        audioChannelsSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, channelLayouts));
        audioChannelsSpinner.setSelection(0);
    }

    /**
     * Looks up the video views, wires the listeners that chain container → codec → frame size and
     * rotation, and makes the editors visible.
     */
    private void bindVideoViews() {
        videoSettings = (NestedScrollView) findViewById(R.id.video_settings);

        videoFormatSpinner = (Spinner) findViewById(R.id.video_format_spinner);
        videoFormatValueText = (TextView) findViewById(R.id.txt_video_format_value);
        videoCodecSpinner = (Spinner) findViewById(R.id.video_codec_spinner);
        frameSizeSpinner = (Spinner) findViewById(R.id.frame_size_spinner);
        frameRateEdit = (EditText) findViewById(R.id.video_frame_rate_edit);
        videoRotationSpinner = (Spinner) findViewById(R.id.video_rotation_spinner);
        videoBitrateEdit = (EditText) findViewById(R.id.video_bitrate_edit);

        // Empty frame rate text clears the bitrate. Text that does not parse or falls outside
        // 1..30 is replaced with maxFpsText, and that replacement runs this watcher again. A valid
        // rate recomputes the bitrate for every codec except h.263.
        frameRateEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String frmRate = s.toString();
                if (TextUtils.isEmpty(frmRate))
                    videoBitrateEdit.setText(null);
                else {
                    try {
                        float fr = Float.parseFloat(frmRate);
                        if (fr < 1.0F || fr > 30.0F) {
                            frameRateEdit.setText(MediaConfigHelper.maxFpsText);
                        } else {

                            String codec = (String) videoCodecSpinner.getSelectedItem();
                            if(TextUtils.isEmpty(codec) || !codec.equalsIgnoreCase("h.263")) {
                                int value = computeVideoBitrate();
                                if (value > 0)
                                    videoBitrateEdit.setText(String.valueOf(value));
                            }
                        }
                    } catch (NumberFormatException nfe) {
                        frameRateEdit.setText(MediaConfigHelper.maxFpsText);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // A new container rebuilds the codec list, which also resets frame sizes and audio
        // formats.
        videoFormatSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateVideoCodecOptions();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A new frame size changes the estimated bitrate.
        frameSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateVideoBitrate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // A new codec rebuilds frame sizes and rotations, which in turn refreshes the audio
        // formats.
        videoCodecSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateFrameSizeAndRotation();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // In video mode, a fixed format is shown as text instead of a spinner.
        if (mediaType == 1 && !formatEditable) {
            videoFormatSpinner.setVisibility(View.GONE);
            videoFormatValueText.setVisibility(View.VISIBLE);
        } else {
            videoFormatSpinner.setVisibility(View.VISIBLE);
            videoFormatValueText.setVisibility(View.GONE);
        }

        videoCodecSpinner.setVisibility(View.VISIBLE);
        frameSizeSpinner.setVisibility(View.VISIBLE);
        findViewById(R.id.video_bitrate_config).setVisibility(View.VISIBLE);
        findViewById(R.id.frame_rate_settings).setVisibility(View.VISIBLE);
        videoRotationSpinner.setVisibility(View.VISIBLE);
        // hide value text views
        findViewById(R.id.txt_video_codec_value).setVisibility(View.GONE);
        findViewById(R.id.txt_frame_size_value).setVisibility(View.GONE);
        findViewById(R.id.txt_video_bitrate_value).setVisibility(View.GONE);
        findViewById(R.id.txt_video_frame_rate_value).setVisibility(View.GONE);
        findViewById(R.id.txt_video_rotation_value).setVisibility(View.GONE);

    }

    /**
     * h.263 leaves the bitrate field unchanged. For other codecs, only a positive estimate is
     * written; 0 means no frame rate was entered.
     */
    private void updateVideoBitrate() {
        String codec = (String) videoCodecSpinner.getSelectedItem();

        if(TextUtils.isEmpty(codec) || !codec.equalsIgnoreCase("h.263")) {
            int value = computeVideoBitrate();
            if (value > 0)
                videoBitrateEdit.setText(String.valueOf(value));
        }
    }

    /**
     * Selects ARG_VIDEO_FORMAT in the container list by exact match, falling back to index 0. It
     * then seeds the frame rate and runs the codec, frame size and bitrate steps in that order,
     * since each reads the selection left by the one before.
     */
    private void initVideoFields() {

        Bundle args = getIntent().getExtras();
        if (args == null) args = new Bundle();

        String videoContainer = args.getString("ARG_VIDEO_FORMAT");

        int selectedVideoContainer = 0;
        List<String> containers = VideoCodecConfig.getVideoContainers();
        if (!TextUtils.isEmpty(videoContainer)) {
            selectedVideoContainer = containers.indexOf(videoContainer);
            selectedVideoContainer = selectedVideoContainer == -1 ? 0 : selectedVideoContainer;
        }

        videoFormatSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, containers));
        videoFormatSpinner.setSelection(selectedVideoContainer);

        String orgFrameRate = getIntent().getStringExtra("ARG_VIDEO_FRAME_RATE");


        String frame_rate = MediaConfigHelper.normalizeFrameRate(orgFrameRate);
        // Only the first token of the normalized rate is kept, so "30 fps" becomes "30".
        frame_rate = frame_rate.split(" ")[0];

        videoBitrateEdit.setText(null);
        // Setting this text fires the frame rate watcher. The bitrate is computed again by
        // updateVideoBitrate once the codec and frame size are set.
        frameRateEdit.setText(frame_rate);
        frameRateEdit.clearFocus();
        videoBitrateEdit.clearFocus();
        updateVideoCodecOptions();
        updateFrameSizeAndRotation();
        updateVideoBitrate();

    }

    /**
     * Refills frame sizes and rotations for the selected codec and selects index 0 in both. For
     * h.263 the rotation list has only 0° and 180°, so the default is "no rotation" rather than
     * "no change".
     */
    private void updateFrameSizeAndRotation() {
        String codec = (String) videoCodecSpinner.getSelectedItem();
        List<String> frameSizes = getFrameSizeOptions(codec);
        frameSizes = frameSizes == null ? new ArrayList<String>() : frameSizes;
        frameSizeSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, frameSizes));
        frameSizeSpinner.setSelection(0);
        List<String> rotations;
        if ("h.263".equalsIgnoreCase(codec))
            rotations = new ArrayList<>(Arrays.asList(
                MediaConfigHelper.formatRotation(this, 0) + " (" + getString(R.string.avc_no_rotation) + ")",
                MediaConfigHelper.formatRotation(this, 180)
                    )
            );
        else
            rotations = new ArrayList<>(Arrays.asList(
                    getString(R.string.avc_no_change),
                    MediaConfigHelper.formatRotation(this, 0) + " (" + getString(R.string.avc_no_rotation) + ")",
                    MediaConfigHelper.formatRotation(this, 90),
                    MediaConfigHelper.formatRotation(this, 180),
                    MediaConfigHelper.formatRotation(this, 270))
            );

        videoRotationSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, rotations));
        videoRotationSpinner.setSelection(0);
        populateAudioFormats();// audio formats depend on the video codec
    }

    /**
     * Lists the codecs for the selected container and preselects chooseVideoCodec's pick for
     * ARG_VIDEO_CODEC, matched in lower case and falling back to 0. It also resets frame sizes and
     * the audio format list to index 0 for that pair.
     */
    private void updateVideoCodecOptions() {

        String desiredCodec;
        String format = (String) videoFormatSpinner.getSelectedItem();
        videoFormatValueText.setText(format);
        List<String> codecs = VideoCodecConfig.getContainerCodecs(format);
        codecs = codecs == null ? new ArrayList<String>() : codecs;


        String videoCodec = getIntent().getStringExtra("ARG_VIDEO_CODEC");
        desiredCodec = MediaConfigHelper.chooseVideoCodec(format, videoCodec);


        int selectedPosition = codecs.indexOf(desiredCodec.toLowerCase().trim());
        selectedPosition = selectedPosition < 0 ? 0 : selectedPosition;

        videoCodecSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, codecs));
        videoCodecSpinner.setSelection(selectedPosition);

        List<String> frameSizes = getFrameSizeOptions((String) videoCodecSpinner.getSelectedItem());
        frameSizes = frameSizes == null ? new ArrayList<String>() : frameSizes;
        frameSizeSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item, android.R.id.text1, frameSizes));
        frameSizeSpinner.setSelection(0);

        List<String> audioFormats = VideoCodecConfig.getAudioFormatsForCodec(format,
                (String) videoCodecSpinner.getSelectedItem());
        audioCodecSpinner.setAdapter(new ArrayAdapter<>(this, R.layout.avc_spinner_item,
                android.R.id.text1,
                null == audioFormats ? new ArrayList<String>() : audioFormats));
        audioCodecSpinner.setSelection(0);
    }

    /**
     * Estimates a video bitrate in kbps from the source bitrate, frame rate and size and the
     * target frame rate and size. An empty target frame rate clears the field and returns 0.
     * Results are clamped to 5..50000, and any failure, such as a missing extra making parseFloat
     * throw, gives 1000.
     */
    private int computeVideoBitrate() {
        int value = 0;
        String orgVideoBitrate = getIntent().getStringExtra("ARG_VIDEO_MAIN_BITRATE");
        String orgVideoFrameSize = getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE");
        String orgVideoFrameRate = getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_RATE");

        String targetFrameSize = (String) frameSizeSpinner.getSelectedItem();
        String targetVideoFrameRate = frameRateEdit.getText().toString().trim();
        if (!TextUtils.isEmpty(targetVideoFrameRate)) {
            // For "no change", the target size is derived from ARG_VIDEO_FRAME_SIZE through
            // chooseVideoSize, so the estimate always compares two concrete sizes.
            if (getString(R.string.avc_no_change).equalsIgnoreCase(targetFrameSize))
                targetFrameSize = MediaConfigHelper.chooseVideoSize(getIntent().getStringExtra("ARG_VIDEO_FRAME_SIZE"), (String) videoCodecSpinner.getSelectedItem());
            Log.i("VideoBitrate::", orgVideoBitrate + ", " + orgVideoFrameSize + ", " + orgVideoFrameRate + ", " + targetFrameSize + ", " + targetVideoFrameRate);
            try {
                // The source bitrate is reduced by a factor of 1.1 before estimating, so 1100
                // becomes 1000.
                float sourceKbps = Float.parseFloat(orgVideoBitrate) / 1.1f;
                float sourceFps = Float.parseFloat(orgVideoFrameRate);
                float targetFps = Float.parseFloat(targetVideoFrameRate);

                value = MediaConfigHelper.estimateBitrate(sourceKbps, sourceFps, targetFps, orgVideoFrameSize, targetFrameSize);
                Log.i("VideoBitrate::", "" + value);
                if (value < 5)
                    value = 5;
                else if (value > 50000)
                    value = 50000;
            } catch (Throwable th) {
                value = 1000;
            }
        } else videoBitrateEdit.setText(null);


        return value;
    }


    /**
     * Sets RESULT_CANCELED first, so leaving by back, up or cancel reports a cancel. The views are
     * bound before the spinners are filled because the video steps also fill audio views.
     */
    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);


        setContentView(R.layout.avc_media_config);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setResult(Activity.RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        // Without extras, the defaults stay: editable format, audio allowed, and media type 0,
        // which takes the audio-only path.
        if (null != extras) {
            formatEditable = extras.getBoolean("ARG_FORMAT_EDITABLE", true);
            mediaType = extras.getInt("ARG_MEDIA_TYPE");
            canHaveAudio = extras.getBoolean("ARG_VIDEO_Can_HAS_AUDIO", true);

        }
        findViewById(R.id.done_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //validate first
                submitResult();
            }
        });
        findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        bindVideoViews();
        bindAudioViews();

        // The edit action and its divider are never used on this screen.
        findViewById(R.id.edit_action).setVisibility(View.GONE);
        findViewById(R.id.edit_divider).setVisibility(View.GONE);

        if (mediaType == 1) {
            setToolbarTitle(getString(R.string.avc_edit_video_settings_title));
            // The audio section starts hidden when the source video has no audio, matching the
            // checkbox state set in bindAudioViews.
            audioSettings.setVisibility(!getIntent().getBooleanExtra("ARG_VIDEO_HAS_AUDIO", true) ? View.GONE : View.VISIBLE);
            initVideoFields();
            // Runs after initVideoFields so the audio format list matches the final container and
            // codec, and ARG_AUDIO_FORMAT is applied again.
            populateAudioFormats();
        } else {
            setToolbarTitle(getString(R.string.avc_edit_audio_settings_title));
            populateAudioFormats();
            audioSettings.setVisibility(View.VISIBLE);
            videoSettings.setVisibility(View.GONE);
        }
    }

    /**
     * Up navigation finishes with the cancelled result set in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        } else
            return super.onOptionsItemSelected(item);
    }
}
