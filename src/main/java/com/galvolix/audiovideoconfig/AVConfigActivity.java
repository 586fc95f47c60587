/*
 * Displays media settings read-only, for video when the ARG_MEDIA_TYPE extra is 1 and for audio
 * when it is 2. onCreate binds the value views and passes the launch extras to applyVideoBundle or
 * applyAudioBundle. These resolve each field through MediaConfigHelper, show it and record it in
 * shownSettings. The edit action sends the shown values to AVUpdateConfigActivity. Its JSON reply
 * is turned back into a Bundle by parseBundleFromJson and applied again. Save then runs
 * submitResult, which rebuilds JSON from the views and returns it as the result Intent's data.
 */
package com.galvolix.audiovideoconfig;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galvolix.audiovideoconfig.MediaConfigHelper.AudioCodecConfig;
import com.galvolix.audiovideoconfig.MediaConfigHelper.VideoCodecConfig;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Views are bound in onCreate before any bundle is applied, and the apply methods and submitResult
 * read and write them directly, so the displayed text is what the returned JSON is built from.
 */
public class AVConfigActivity extends ToolbarActivity {
    CheckBox audioCheck;
    /**
     * Values use the same keys as the launch extras, and most keep only the text before the first
     * space.
     */
    Bundle shownSettings;
    LinearLayout audioSettingsLayout;
    /**
     * 1 means video and 2 audio, read from ARG_MEDIA_TYPE; onCreate finishes the activity for any
     * other value, so later code only sees these two.
     */
    private int mediaType;
    /**
     * Read from ARG_VIDEO_Can_HAS_AUDIO, defaulting to true, and only passed on unchanged to the
     * edit screen.
     */
    private boolean canHaveAudio;
    CheckBox videoCheck;
    TextView videoFormatView, videoCodecView, frameSizeView, videoBitrateView, frameRateView, rotationView;
    TextView audioCodecView, audioSampleRateView, audioChannelsView, audioBitrateModeView, audioBitrateView, audioBitDepthView;

    /**
     * Normalizes the audio keys: missing values become "", and all but ARG_AUDIO_QUALITY are
     * lowercased and trimmed. It shows the resolved values and records them in shownSettings. A
     * null bundle is treated as empty. For video it reads the video format and codec views, so
     * those must already be filled.
     */
    private void applyAudioBundle(Bundle userBundle) {
        // shownSettings is reused across calls. Keys are overwritten, never removed, and
        // parseBundleFromJson reads them back as fallbacks for "N/A" fields.
        if (shownSettings == null)
            shownSettings = new Bundle();
        if (userBundle == null)
            userBundle = new Bundle();
        String audioFormat = userBundle.getString("ARG_AUDIO_FORMAT");
        String rateModeLossyPreference = userBundle.getString("ARG_BITRATE_MODE");
        String cbrBitrate = userBundle.getString("ARG_BITRATE");
        String vbrQuality = userBundle.getString("ARG_AUDIO_QUALITY");
        String valuedAudioBitDepth = userBundle.getString("ARG_AUDIO_BIT_DEPTH");
        String inputSampleRate = userBundle.getString("ARG_AUDIO_SAMPLE_RATE");
        String audioChannel = userBundle.getString("ARG_AUDIO_CHANNEL");


        // getString returns null for absent keys; replacing it with "" lets the lowercase and trim
        // calls below run without null checks.
        audioFormat = audioFormat == null ? "" : audioFormat;
        rateModeLossyPreference = rateModeLossyPreference == null ? "" : rateModeLossyPreference;
        cbrBitrate = cbrBitrate == null ? "" : cbrBitrate;


        inputSampleRate = inputSampleRate == null ? "" : inputSampleRate;
        audioChannel = audioChannel == null ? "" : audioChannel;

        valuedAudioBitDepth = valuedAudioBitDepth == null ? "" : valuedAudioBitDepth;
        vbrQuality = vbrQuality == null ? "" : vbrQuality;

        audioFormat = audioFormat.toLowerCase().trim();
        rateModeLossyPreference = rateModeLossyPreference.toLowerCase().trim();
        cbrBitrate = cbrBitrate.toLowerCase().trim();
        inputSampleRate = inputSampleRate.toLowerCase().trim();
        audioChannel = audioChannel.toLowerCase().trim();
        valuedAudioBitDepth = valuedAudioBitDepth.toLowerCase().trim();

        // An empty or unknown format falls back to "aac", so every helper below gets either a
        // supported format or "aac".
        if (!AudioCodecConfig.isSupportedAudioFormat(audioFormat)) {
            audioFormat = "aac";
        }

        // In video mode the format must fit the container and codec currently shown. If the list
        // for that pair is non-empty and lacks, say, "mp3", its first entry replaces it. An empty
        // list only turns "m4a" into "aac".
        if (mediaType == 1) {
            String resolvedVideoCodec = videoCodecView.getText().toString();
            String resolvedVideoFormat = videoFormatView.getText().toString();
            List<String> permittedAudio = VideoCodecConfig.getAudioFormatsForCodec(resolvedVideoFormat, resolvedVideoCodec);
            if (!permittedAudio.isEmpty()) {
                if (!permittedAudio.contains(audioFormat.toLowerCase().trim())) {
                    audioFormat = permittedAudio.get(0);
                }
            } else if ("m4a".equalsIgnoreCase(audioFormat)) {
                audioFormat = "aac";
            }
        }
        // Formats for which supportsBitDepth is true are treated as lossless and get a bit depth
        // with no rate mode; all others get a CBR or VBR mode plus a bitrate or a quality value.
        boolean isLossless = AudioCodecConfig.supportsBitDepth(audioFormat);
        if (isLossless) {
            valuedAudioBitDepth = MediaConfigHelper.chooseBitDepth(audioFormat, valuedAudioBitDepth);
        } else {
            rateModeLossyPreference = MediaConfigHelper.chooseRateMode(audioFormat, rateModeLossyPreference);
            // CBR keeps its value in cbrBitrate and clears the other variable. VBR
            // does the reverse, so exactly one of them drives the bitrate view below.
            if (rateModeLossyPreference.equalsIgnoreCase("cbr")) {
                ((TextView) findViewById(R.id.audio_bitrate_txt)).setText(getString(R.string.avc_audio_bitrate));
                vbrQuality = "";
                cbrBitrate = MediaConfigHelper.chooseAudioBitrate(audioFormat, cbrBitrate, "cbr");

            } else {
                ((TextView) findViewById(R.id.audio_bitrate_txt)).setText(getString(R.string.avc_audio_quality));
                // Under VBR the same helper, given mode "vbr", yields the quality value, and the
                // label above the value view reads avc_audio_quality instead of avc_audio_bitrate.
                vbrQuality = MediaConfigHelper.chooseAudioBitrate(audioFormat, vbrQuality, "vbr");
                cbrBitrate = "";
            }
        }
        // Sample rate and channels are resolved from the final audioFormat for lossless and lossy
        // formats alike, so a format replaced above can change these too.
        String resolvedSampleRate = MediaConfigHelper.chooseSampleRate(audioFormat, inputSampleRate);
        String resolvedChannels = MediaConfigHelper.chooseChannels(audioFormat, audioChannel);

        audioCodecView.setText(audioFormat);
        audioSampleRateView.setText(resolvedSampleRate);
        audioChannelsView.setText(resolvedChannels);
        // Only one of the bit-depth container and the lossy bitrate settings stays visible,
        // matching isLossless.
        if (isLossless) {
            audioBitDepthView.setText(valuedAudioBitDepth);
            findViewById(R.id.bit_depth_container).setVisibility(View.VISIBLE);
            findViewById(R.id.lossy_bitrate_settings).setVisibility(View.GONE);
        } else {
            // The mode is shown uppercase, e.g. "cbr" as "CBR"; submitResult lowercases it again
            // before writing bitrate_mode.
            audioBitrateModeView.setText(rateModeLossyPreference.toUpperCase());
            // Since the inactive one of cbrBitrate and vbrQuality was set to "", the empty check
            // picks the active value.
            audioBitrateView.setText(TextUtils.isEmpty(cbrBitrate) ? vbrQuality : cbrBitrate);
            findViewById(R.id.bit_depth_container).setVisibility(View.GONE);
            findViewById(R.id.lossy_bitrate_settings).setVisibility(View.VISIBLE);
        }
        // Only keys of the active branch are written, so bit depth, bitrate or quality from an
        // earlier state remain in shownSettings.
        shownSettings.putString("ARG_AUDIO_FORMAT", audioFormat);
        if (isLossless) {
            shownSettings.putString("ARG_AUDIO_BIT_DEPTH", valuedAudioBitDepth.split(" ")[0]);
        } else {
            shownSettings.putString("ARG_BITRATE_MODE", rateModeLossyPreference);
            if ("cbr".equalsIgnoreCase(rateModeLossyPreference)) {
                shownSettings.putString("ARG_BITRATE", cbrBitrate.split(" ")[0]);
            } else {
                shownSettings.putString("ARG_AUDIO_QUALITY", vbrQuality.split(" ")[0]);
            }
        }
        // split(" ")[0] keeps the text before the first space, so a value shown as "44100 Hz"
        // would be stored as "44100".
        shownSettings.putString("ARG_AUDIO_SAMPLE_RATE", resolvedSampleRate.split(" ")[0]);
        // Channels are stored exactly as displayed, without splitting.
        shownSettings.putString("ARG_AUDIO_CHANNEL", resolvedChannels);
    }

    /**
     * Normalizes the video keys like applyAudioBundle does, resolves and shows container, codec,
     * size, bitrate, frame rate and rotation, records them, and sets the audio checkbox and layout
     * from ARG_VIDEO_HAS_AUDIO. Audio comes last because applyAudioBundle reads the format and
     * codec views filled here.
     */
    private void applyVideoBundle(Bundle configBundle) {
        if (shownSettings == null)
            shownSettings = new Bundle();

        if (configBundle == null)
            configBundle = new Bundle();

        String videoFormatInput = configBundle.getString("ARG_VIDEO_FORMAT");
        String videoCodecInput = configBundle.getString("ARG_VIDEO_CODEC");
        String videoSizeInput = configBundle.getString("ARG_VIDEO_FRAME_SIZE");
        String videoRateInput = configBundle.getString("ARG_VIDEO_BITRATE");
        String videoFrameRateInput = configBundle.getString("ARG_VIDEO_FRAME_RATE");
        String videoRotateInput = configBundle.getString("ARG_VIDEO_ROTATION");

        videoCodecInput = videoCodecInput == null ? "" : videoCodecInput;
        videoSizeInput = videoSizeInput == null ? "" : videoSizeInput;
        videoRateInput = videoRateInput == null ? "" : videoRateInput;
        videoFrameRateInput = videoFrameRateInput == null ? "" : videoFrameRateInput;
        videoRotateInput = videoRotateInput == null ? "" : videoRotateInput;
        videoFormatInput = videoFormatInput == null ? "" : videoFormatInput;

        videoFormatInput = videoFormatInput.toLowerCase().trim();
        videoCodecInput = videoCodecInput.toLowerCase().trim();
        videoSizeInput = videoSizeInput.toLowerCase().trim();
        videoRateInput = videoRateInput.toLowerCase().trim();
        videoFrameRateInput = videoFrameRateInput.toLowerCase().trim();
        videoRotateInput = videoRotateInput.toLowerCase().trim();

        // A missing ARG_VIDEO_HAS_AUDIO counts as audio included. shownSettings stores it as the
        // string "true" or "false".
        boolean isHasAudio = configBundle.getBoolean("ARG_VIDEO_HAS_AUDIO", true);


        //get container
        if (!VideoCodecConfig.isSupportedContainer(videoFormatInput)) {
            // An empty or unsupported container becomes "mp4". The codec is then chosen for that
            // container and the frame size for that codec, so these calls must stay in this order.
            videoFormatInput = "mp4";
        }
        //get codec
        String resolvedVideoCodec = MediaConfigHelper.chooseVideoCodec(videoFormatInput, videoCodecInput);
        //get size
        String resolvedVideoSize = MediaConfigHelper.chooseVideoSize(videoSizeInput, resolvedVideoCodec);
        //get bitrate
        String resolvedVideoBitrate = MediaConfigHelper.normalizeVideoBitrate(videoRateInput);
        //get frame rate
        String resolvedFrameRate = MediaConfigHelper.normalizeFrameRate(videoFrameRateInput);
        //get rotation
        String normalizedRotation = MediaConfigHelper.normalizeRotation(videoRotateInput);

        // normalizeRotation's result goes through Integer.parseInt, so it must be a whole-number
        // string. For "0" the avc_no_rotation label is appended in parentheses for display.
        String finalRotationDisplay;
        if (normalizedRotation.equals("0")) {
            finalRotationDisplay = MediaConfigHelper.formatRotation(this, Integer.parseInt(normalizedRotation)) + " (" + getString(R.string.avc_no_rotation) + ")";
        } else {
            finalRotationDisplay = MediaConfigHelper.formatRotation(this, Integer.parseInt(normalizedRotation));
        }

        videoFormatView.setText(videoFormatInput);
        videoCodecView.setText(resolvedVideoCodec);
        videoBitrateView.setText(resolvedVideoBitrate);
        frameRateView.setText(resolvedFrameRate);
        frameSizeView.setText(resolvedVideoSize);
        rotationView.setText(finalRotationDisplay);
        shownSettings.putString("ARG_VIDEO_FORMAT", videoFormatInput);
        shownSettings.putString("ARG_VIDEO_CODEC", resolvedVideoCodec);
        shownSettings.putString("ARG_VIDEO_FRAME_SIZE", resolvedVideoSize);
        // Bitrate and frame rate are stored as their first space-separated token only.
        shownSettings.putString("ARG_VIDEO_BITRATE", resolvedVideoBitrate.split(" ")[0]);
        shownSettings.putString("ARG_VIDEO_FRAME_RATE", resolvedFrameRate.split(" ")[0]);
        // Only the first token of the display text is kept, which drops the appended no-rotation
        // label, and any "°" is removed.
        shownSettings.putString("ARG_VIDEO_ROTATION", finalRotationDisplay.split(" ")[0].replace("°", "").trim());
        shownSettings.putString("ARG_VIDEO_HAS_AUDIO", String.valueOf(isHasAudio));


        // bindAudioViews disables this checkbox, so only code sets it, and submitResult reads it
        // to decide whether audio_info is written.
        if (!isHasAudio) { // no audio
            audioCheck.setChecked(false);
            audioSettingsLayout.setVisibility(View.GONE);
        } else {
            audioCheck.setChecked(true);
            audioSettingsLayout.setVisibility(View.VISIBLE);
        }
        // Audio is resolved even when audio is off, so the hidden audio views and shownSettings
        // still hold resolved values.
        applyAudioBundle(configBundle);

    }

    /**
     * Shows msg centred for a short time; a null or empty message shows nothing.
     */
    private void showToast(String msg) {

        if (!TextUtils.isEmpty(msg)) {
            Toast mToast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
            mToast.setGravity(Gravity.CENTER, 0, 0);
            mToast.show();
        }
    }

    /**
     * Converts the edit screen's JSON into a Bundle with the keys the apply methods read. Fields
     * equal to "N/A", and channels of -1, take the value last recorded in shownSettings before
     * MediaConfigHelper normalizes them. Returns null only for null input; after a JSONException
     * the keys filled so far are returned.
     */
    private Bundle parseBundleFromJson(String fullJson) {
        Bundle resultBundle = new Bundle();
        if (fullJson == null)
            return null;
        try {
            JSONObject metaData = new JSONObject(fullJson);
            // is_video is required; if getBoolean throws, parsing stops and the bundle stays
            // partial.
            boolean isVideo = metaData.getBoolean("is_video");
            // For audio-only JSON this stays true, so audio_info is always read.
            boolean isHasAudio = true;
            if (isVideo) {
                JSONObject videoInfo = metaData.getJSONObject("video_info");



                String videoContainer = videoInfo.getString("format");
                resultBundle.putString("ARG_VIDEO_FORMAT", videoContainer);

                String videoCodec = videoInfo.getString("codec");
                resultBundle.putString("ARG_VIDEO_CODEC", videoCodec);

                isHasAudio = videoInfo.getBoolean("has_audio");
                resultBundle.putBoolean("ARG_VIDEO_HAS_AUDIO", isHasAudio);

                String bitrate = videoInfo.getString("bitrate");
                // Removes every "k", so "2000k" as written by submitResult becomes "2000".
                resultBundle.putString("ARG_VIDEO_BITRATE", bitrate.replace("k", ""));


                String frameRate = videoInfo.getString("frame_rate");
                resultBundle.putString("ARG_VIDEO_FRAME_RATE", MediaConfigHelper.normalizeFrameRate(frameRate).split(" ")[0]);

                String rotation = videoInfo.getString("rotation");
                if ("N/A".equalsIgnoreCase(rotation)) {
                    // shownSettings is non-null here because onCreate applied a bundle before the
                    // edit action could be clicked.
                    rotation = this.shownSettings.getString("ARG_VIDEO_ROTATION");
                }
                resultBundle.putString("ARG_VIDEO_ROTATION", MediaConfigHelper.normalizeRotation(rotation).split(" ")[0].replace("°", "").trim());

                String videoScale = videoInfo.getString("scale");
                if ("N/A".equalsIgnoreCase(videoScale)) {
                    videoScale = this.shownSettings.getString("ARG_VIDEO_FRAME_SIZE");
                }
                // The size is resolved against the codec name from the JSON, and only its first
                // token is kept.
                resultBundle.putString("ARG_VIDEO_FRAME_SIZE", MediaConfigHelper.chooseVideoSize(videoScale, videoCodec).split(" ")[0].trim());

            }
            if (isHasAudio) {
                JSONObject audioInfo = metaData.getJSONObject("audio_info");

                // is_lossless decides between reading bit_depth or bitrate_mode plus bitrate or
                // quality, the same split submitResult uses when writing.
                boolean isAudioLossless = audioInfo.getBoolean("is_lossless");

                String audioCodec = audioInfo.getString("codec");

                resultBundle.putString("ARG_AUDIO_CODEC", audioCodec);

                String audioFormat = audioInfo.getString("format");
                resultBundle.putString("ARG_AUDIO_FORMAT", audioFormat);


                if (isAudioLossless) {
                    String bitDepth = audioInfo.getString("bit_depth");
                    if ("N/A".equalsIgnoreCase(bitDepth)) {
                        bitDepth = this.shownSettings.getString("ARG_AUDIO_BIT_DEPTH");
                    }
                    resultBundle.putString("ARG_AUDIO_BIT_DEPTH", MediaConfigHelper.chooseBitDepth(
                            audioFormat,
                            bitDepth
                    ).split(" ")[0]);
                } else {

                    String bitrateMode = audioInfo.getString("bitrate_mode");

                    resultBundle.putString("ARG_BITRATE_MODE", bitrateMode);

                    if ("cbr".equalsIgnoreCase(bitrateMode)) {
                        String cbrBitrate = audioInfo.getString("bitrate");
                        // The "k" is removed before the "N/A" test; "N/A" contains no lowercase k,
                        // so the test still matches.
                        cbrBitrate = cbrBitrate.replace("k", "");
                        if ("N/A".equalsIgnoreCase(cbrBitrate)) {
                            cbrBitrate = this.shownSettings.getString("ARG_BITRATE");
                        }
                        resultBundle.putString("ARG_BITRATE", MediaConfigHelper.chooseAudioBitrate(
                                audioFormat,
                                cbrBitrate,
                                "cbr"
                        ).split(" ")[0]);
                    } else {
                        String vbrQuality = audioInfo.getString("quality");
                        if ("N/A".equalsIgnoreCase(vbrQuality)) {
                            vbrQuality = this.shownSettings.getString("ARG_AUDIO_QUALITY");

                        }
                        resultBundle.putString("ARG_AUDIO_QUALITY", MediaConfigHelper.chooseAudioBitrate(
                                audioFormat,
                                vbrQuality,
                                "vbr"
                        ).split(" ")[0]);
                    }
                }

                String sampleRate = audioInfo.getString("sample_rate");
                if ("N/A".equalsIgnoreCase(sampleRate)) {
                    sampleRate = this.shownSettings.getString("ARG_AUDIO_SAMPLE_RATE");
                }
                resultBundle.putString("ARG_AUDIO_SAMPLE_RATE", MediaConfigHelper.chooseSampleRate(audioFormat, sampleRate).split(" ")[0]);


                // -1, which submitResult writes for anything other than mono or stereo, marks the
                // count as unknown and falls back to shownSettings.
                String channels = String.valueOf(audioInfo.getInt("channels"));

                if ("-1".equals(channels)) {
                    channels = this.shownSettings.getString("ARG_AUDIO_CHANNEL");
                }

                resultBundle.putString("ARG_AUDIO_CHANNEL", MediaConfigHelper.chooseChannels(audioFormat, channels));
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultBundle;
    }

    /**
     * Puts the audio section into display mode: value views visible, the spinners, radio group and
     * bitrate controls hidden, and the checkbox disabled so that only code changes it. Must run
     * before any apply method writes to these fields.
     */
    private void bindAudioViews() {

        audioSettingsLayout = findViewById(R.id.audio_settings);
        audioCheck = findViewById(R.id.audio_check);
        audioCodecView = findViewById(R.id.txt_audio_codec_value);
        audioBitrateModeView = findViewById(R.id.txt_audio_bitrate_mode_value);
        audioBitrateView = findViewById(R.id.txt_audio_bitrate_value);
        audioBitDepthView = findViewById(R.id.txt_audio_bit_depth_value);
        audioSampleRateView = findViewById(R.id.txt_audio_sample_rate_value);
        audioChannelsView = findViewById(R.id.txt_audio_channels_value);

        audioCodecView.setVisibility(View.VISIBLE);
        audioBitrateModeView.setVisibility(View.VISIBLE);
        audioBitrateView.setVisibility(View.VISIBLE);
        audioBitDepthView.setVisibility(View.VISIBLE);
        audioSampleRateView.setVisibility(View.VISIBLE);
        audioChannelsView.setVisibility(View.VISIBLE);

        findViewById(R.id.audio_codec_spinner).setVisibility(View.GONE);
        findViewById(R.id.bitrate_mode_radio_group).setVisibility(View.GONE);
        findViewById(R.id.audio_bitrate_settings).setVisibility(View.GONE);
        findViewById(R.id.bit_depth_spinner).setVisibility(View.GONE);
        findViewById(R.id.sample_rate_spinner).setVisibility(View.GONE);
        findViewById(R.id.audio_channels_spinner).setVisibility(View.GONE);

        audioCheck.setEnabled(false);
        audioCheck.setClickable(false);


    }

    /**
     * Does the same for the video section; the video checkbox is disabled too, and nothing in this
     * class changes its state.
     */
    private void bindVideoViews() {

        videoCheck = findViewById(R.id.video_check);
        videoFormatView = findViewById(R.id.txt_video_format_value);
        videoCodecView = findViewById(R.id.txt_video_codec_value);
        frameSizeView = findViewById(R.id.txt_frame_size_value);
        videoBitrateView = findViewById(R.id.txt_video_bitrate_value);
        frameRateView = findViewById(R.id.txt_video_frame_rate_value);
        rotationView = findViewById(R.id.txt_video_rotation_value);


        videoFormatView.setVisibility(View.VISIBLE);
        videoCodecView.setVisibility(View.VISIBLE);
        frameSizeView.setVisibility(View.VISIBLE);
        videoBitrateView.setVisibility(View.VISIBLE);
        frameRateView.setVisibility(View.VISIBLE);
        rotationView.setVisibility(View.VISIBLE);


        findViewById(R.id.video_format_spinner).setVisibility(View.GONE);
        findViewById(R.id.video_codec_spinner).setVisibility(View.GONE);
        findViewById(R.id.frame_size_spinner).setVisibility(View.GONE);
        findViewById(R.id.video_bitrate_config).setVisibility(View.GONE);
        findViewById(R.id.frame_rate_settings).setVisibility(View.GONE);
        findViewById(R.id.video_rotation_spinner).setVisibility(View.GONE);
        videoCheck.setEnabled(false);
        videoCheck.setClickable(false);

    }

    /**
     * Builds the result JSON only from the current view text, undoing the display formatting:
     * units after a space are cut, "k" is added to bitrates and mono or stereo become channel
     * counts. parseBundleFromJson reverses these steps for the edit screen's reply.
     */
    private void submitResult() {
        JSONObject resultJsonObject = new JSONObject();
        try {
            resultJsonObject.put("is_video", mediaType == 1);
            if (mediaType == 1) {//video
                String videoFormatValue = videoFormatView.getText().toString();
                String videoCodecValue = VideoCodecConfig.toFfmpegCodecName(videoCodecView.getText().toString());
                boolean isHasAudio = audioCheck.isChecked();

                String frameSizeValue = frameSizeView.getText().toString().split(" ")[0].trim();
                String videoBitrateValue = videoBitrateView.getText().toString().split(" ")[0];
                // A bitrate view starting with "2000" gives "2000k".
                String videoBitrateFormatValue = String.format(Locale.US, "%sk", videoBitrateValue);
                // Frame rate removes "fps" instead of splitting, so everything else in the text is
                // kept.
                String frameRateValue = frameRateView.getText().toString().replace("fps", "").trim();
                // The first token becomes "0" if it equals the localized no-rotation label;
                // otherwise its "°" is removed.
                String rotationValue = rotationView.getText().toString().split(" ")[0];
                if (!getString(R.string.avc_no_rotation).equals(rotationValue)) {
                    rotationValue = rotationValue.replace("°", "").trim();
                } else {
                    rotationValue = "0";
                }


                JSONObject videoInfo = new JSONObject();
                videoInfo.put("format", videoFormatValue);
                videoInfo.put("codec", videoCodecValue);
                videoInfo.put("has_audio", isHasAudio);
                videoInfo.put("bitrate", videoBitrateFormatValue);
                videoInfo.put("frame_rate", frameRateValue);
                videoInfo.put("rotation", rotationValue);
                videoInfo.put("scale", frameSizeValue);

                resultJsonObject.put("video_info", videoInfo);
            }

            // Audio is written for audio-only media, and for video only while the checkbox is
            // checked; otherwise video_info has has_audio false and audio_info is absent.
            if (mediaType == 2 || (mediaType == 1 && audioCheck.isChecked())) {//audio or video and include audio too
                String audioFormatValue = audioCodecView.getText().toString();
                boolean isLossLess = AudioCodecConfig.supportsBitDepth(audioFormatValue);
                String audioCodecValue = AudioCodecConfig.getEncoderName(audioFormatValue);

                String sampleRateValue = audioSampleRateView.getText().toString().split(" ")[0];

                String channelValue = audioChannelsView.getText().toString();
                // Any text other than exactly "mono" or "stereo" becomes -1.
                channelValue = "mono".equals(channelValue) ? "1" : "stereo".equals(channelValue) ? "2" : "-1";

                JSONObject audioInfo = new JSONObject();
                audioInfo.put("is_lossless", isLossLess);
                audioInfo.put("codec", audioCodecValue);
                audioInfo.put("format", audioFormatValue);
                if (isLossLess) {
                    String bitDepthValue = audioBitDepthView.getText().toString().trim().split(" ")[0].trim();
                    audioInfo.put("bit_depth", bitDepthValue);
                } else {
                    String bitRateModeValue = audioBitrateModeView.getText().toString().toLowerCase();
                    audioInfo.put("bitrate_mode", bitRateModeValue);
                    if ("vbr".equalsIgnoreCase(bitRateModeValue)) {
                        String qualityValue = audioBitrateView.getText().toString().split(" ")[0];
                        // The quality token must be a whole number for Integer.parseInt.
                        audioInfo.put("quality", Integer.parseInt(qualityValue));
                    } else {
                        String bitrateValue = audioBitrateView.getText().toString().split(" ")[0];
                        audioInfo.put("bitrate", String.format(Locale.US, "%sk", bitrateValue));
                    }
                }
                audioInfo.put("sample_rate", sampleRateValue);
                audioInfo.put("channels", Integer.parseInt(channelValue));

                resultJsonObject.put("audio_info", audioInfo);

            }

        } catch (JSONException e) {
            // A JSON error ends the screen with RESULT_CANCELED and no data.
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent resultIntent = new Intent();
        // The JSON text travels as the Intent's data via Uri.parse; onActivityResult reads the
        // edit screen's reply the same way with getDataString.
        resultIntent.setData(Uri.parse(resultJsonObject.toString()));
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 100 is the request code the edit action passes to AVUpdateConfigActivity.launch; other
        // codes go to the superclass.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // A cancelled edit or an empty reply leaves the screen and the hidden Save action
                // unchanged.
                if (data == null || TextUtils.isEmpty(data.getDataString()))
                    return;
                String resultJson = data.getDataString();
                // Save becomes visible only after an edit has been accepted.
                findViewById(R.id.done_action).setVisibility(View.VISIBLE);
                findViewById(R.id.done_divider).setVisibility(View.VISIBLE);
                Bundle stringBundle = parseBundleFromJson(resultJson);
                // For video the reply goes through applyVideoBundle, which also resets the audio
                // checkbox from has_audio and resolves audio again.
                if (mediaType == 1) {//video
                    applyVideoBundle(stringBundle);
                } else {//audio
                    applyAudioBundle(stringBundle);
                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.avc_media_config);
        // Set first so that leaving by back, the cancel action or the up button reports a cancel
        // unless submitResult replaces it.
        setResult(RESULT_CANCELED);

        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Views are bound before the media type check and before any apply call, since the apply
        // methods write to them.
        bindVideoViews();
        bindAudioViews();
        canHaveAudio = getIntent().getBooleanExtra("ARG_VIDEO_Can_HAS_AUDIO", true);
        mediaType = getIntent().getIntExtra("ARG_MEDIA_TYPE", -1);
        if (mediaType != 1 && mediaType != 2) {
            showToast(getString(R.string.avc_invalid_media_type_format));
            finish();
            return;
        }
        findViewById(R.id.cancel_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.done_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitResult();
            }
        });

        findViewById(R.id.edit_action).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The edit screen gets the shown values with units cut from bitrate, frame rate
                // and size, plus the original size, frame rate and bitrate, the lock and the
                // editable flag copied unchanged from this activity's extras.
                Bundle inputBundle = new Bundle();
                if (mediaType == 1) {//video
                    inputBundle.putString("ARG_VIDEO_FORMAT", videoFormatView.getText().toString());
                    inputBundle.putString("ARG_VIDEO_CODEC", videoCodecView.getText().toString());
                    inputBundle.putString("ARG_VIDEO_BITRATE", videoBitrateView.getText().toString().split(" ")[0]);
                    inputBundle.putString("ARG_VIDEO_FRAME_RATE", frameRateView.getText().toString().split(" ")[0]);
                    inputBundle.putString("ARG_VIDEO_FRAME_SIZE", frameSizeView.getText().toString().split(" ")[0]);
                    inputBundle.putString("ARG_ORIGINAL_VIDEO_FRAME_SIZE", getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_SIZE"));
                    inputBundle.putString("ARG_ORIGINAL_VIDEO_FRAME_RATE", getIntent().getStringExtra("ARG_ORIGINAL_VIDEO_FRAME_RATE"));
                    inputBundle.putBoolean("ARG_AUDIO_IN_VIDEO_IS_LOCKED", getIntent().getBooleanExtra("ARG_AUDIO_IN_VIDEO_IS_LOCKED", false));
                    inputBundle.putString("ARG_VIDEO_MAIN_BITRATE", getIntent().getStringExtra("ARG_VIDEO_MAIN_BITRATE"));
                    inputBundle.putBoolean("ARG_VIDEO_HAS_AUDIO", audioCheck.isChecked());
                    inputBundle.putBoolean("ARG_VIDEO_Can_HAS_AUDIO", canHaveAudio);

                }
                // Only the audio format and the displayed uppercase mode are passed, for both
                // media types.
                inputBundle.putString("ARG_AUDIO_FORMAT", audioCodecView.getText().toString());
                inputBundle.putString("ARG_BITRATE_MODE", audioBitrateModeView.getText().toString());
                inputBundle.putBoolean("ARG_FORMAT_EDITABLE", getIntent().getBooleanExtra("ARG_FORMAT_EDITABLE", true));

                AVUpdateConfigActivity.launch(AVConfigActivity.this, mediaType, inputBundle, 100);
            }
        });

        // Save stays hidden until onActivityResult receives an accepted edit.
        findViewById(R.id.done_action).setVisibility(View.GONE);
        findViewById(R.id.done_divider).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.done_action)).setText(getString(R.string.avc_save));

        // View-only mode hides the edit action, so the edit screen cannot be opened and Save never
        // appears; cancel is relabelled OK.
        if (getIntent().getBooleanExtra("ARG_VIEW_ONLY", false)) {
            findViewById(R.id.edit_divider).setVisibility(View.GONE);
            findViewById(R.id.edit_action).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.cancel_action)).setText(getString(android.R.string.ok));
        }

        if (mediaType == 1) {//video
            setToolbarTitle(getString(R.string.avc_video_settings));
            // The launch extras are applied directly, so callers use the same ARG_* keys as
            // parseBundleFromJson produces.
            applyVideoBundle(getIntent().getExtras());
        } else {//audio
            setToolbarTitle(getString(R.string.avc_audio_settings));
            findViewById(R.id.video_settings).setVisibility(View.GONE);
            applyAudioBundle(getIntent().getExtras());
            // For audio the checkbox is set here, since applyAudioBundle never touches it.
            audioCheck.setChecked(true);
            audioSettingsLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;
        // The up button closes the screen with the result left as RESULT_CANCELED from onCreate.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret = true;
                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }
}
