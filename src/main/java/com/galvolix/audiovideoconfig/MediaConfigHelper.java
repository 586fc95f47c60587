/*
 * Turns loosely typed audio and video encoding settings into values taken from fixed per-format
 * tables, and estimates a scaled video bitrate. Most MediaConfigHelper methods lowercase and trim
 * a raw setting and keep its first space-separated token. They then compare it with lists served
 * by the nested VideoCodecConfig and AudioCodecConfig classes, and fall back to a per-codec
 * default entry when it is missing or unparseable. Both nested classes fill their lookup maps once
 * in static initializers and key them by lowercase names. Video codec names go through
 * normalizeCodecName first, so encoder-style names such as "h264" or "libvpx" reach the same keys
 * as "h.264" or "vp8".
 */
package com.galvolix.audiovideoconfig;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

import com.galvolix.audiovideoconfig.MediaConfigHelper.VideoCodecConfig.Orientation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaConfigHelper {


    /**
     * Fps bounds are formatted once with Locale.US, so normalizeFrameRate always emits a dot
     * decimal ("30.0", "1.0"). They must stay in step with the 1 and 30 limits tested there.
     */
    static final String maxFpsText = String.format(Locale.US, "%.1f", 30f);
    static final String minFpsText = String.format(Locale.US, "%.1f", 1f);

    /**
     * Scales a known bitrate to a new resolution and frame rate. The pixel-count ratio is raised
     * to 0.75, multiplied by the fps ratio, and a 10% margin is added. Example: 1000 kbps at
     * 1280x720 and 30 fps moved to 1920x1080 at 30 fps gives 2.25^0.75 ≈ 1.837, and 1000 × 1.837 ×
     * 1.1 ≈ 2021.
     */
    public static int estimateBitrate(float base_kbps, float base_fps, float new_fps, String base_res, String new_res) {
        // A zero or negative base yields 0 rather than a scaled value.
        if (base_kbps <= 0) {
            return 0;
        }
        Point res_base = parseResolution(base_res);
        Point res_new = parseResolution(new_res);
        // When either size fails to parse or a frame rate is not positive, no scaling is attempted
        // and only the margin applies, so 1000 gives 1100. The fps checks also keep the division
        // below from using zero.
        if (res_base == null || res_new == null || new_fps <= 0 || base_fps <= 0) {
            return Math.round(base_kbps * 1.1f);
        } else if (!res_base.equals(res_new) || new_fps != base_fps) {
            return (int) Math.round((Math.pow(((float) res_new.x * res_new.y) / ((float) res_base.x * res_base.y), 0.75) * base_kbps / base_fps * new_fps * 1.1f));
        } else {
            return Math.round(base_kbps * 1.1f);
        }
    }

    /**
     * Reads "WxH" from the first space-separated token, case-insensitively, so "1280X720 (720p)"
     * gives (1280, 720). Returns null for null or empty input, for a token without exactly one x,
     * for non-integer parts and for zero or negative sides.
     */
    public static Point parseResolution(String input) {
        if (input == null) {
            input = "";
        }
        // Any trailing label such as "(720p)" is dropped here. Input is not trimmed, so a leading
        // space leaves an empty first token and a null result.
        input = input.toLowerCase().split(" ")[0];
        int width = -1, height = -1;
        if (input != null) {
            // Splitting on the letter means "1280x720x3" yields three parts and is rejected.
            String[] parts = input.split("x");
            if (parts.length == 2) {
                try {
                    width = Integer.parseInt(parts[0]);
                    height = Integer.parseInt(parts[1]);
                    // Both sides are reset together so the final check sees a single invalid
                    // state.
                    if (width <= 0 || height <= 0) {
                        width = -1;
                        height = -1;
                    }
                } catch (NumberFormatException e) {

                }
            }
        }
        if (width > 0 && height > 0) {
            return new Point(width, height);
        } else {
            return null;
        }

    }

    /**
     * Fills the avc_format_rotation string resource with the degree count, formatted under
     * Locale.US so the digits are not localized.
     */
    public static String formatRotation(Context context, int degrees) {
        return java.lang.String.format(Locale.US, context.getString(R.string.avc_format_rotation), degrees);
    }

    /**
     * Picks an output size for the codec. The first WxH found in the input is clamped, then
     * matched against the codec's labelled list for its orientation. Failing a match, it is
     * replaced by the codec default (h.263 or unparseable input) or kept, with odd h.264 sides
     * rounded down. Example: "3840x2160" with "h264" clamps to 1920x1080 and returns "1920x1080
     * (1080p)".
     */
    public static String chooseVideoSize(String videoResolution, String videoCodec) {
        if (videoResolution == null) {
            videoResolution = "";
        }
        if (videoCodec == null) {
            videoCodec = "";
        }
        // Normalized so "h264" or "libvpx" compare equal to the table names used below.
        videoCodec = VideoCodecConfig.normalizeCodecName(videoCodec);
        String tempVideoSize = videoResolution.toLowerCase().trim().split(" ")[0];
        // The regex takes the first digits-x-digits run inside the token, so a prefix such as
        // "size:1280x720" still yields "1280x720".
        Pattern pattern = Pattern.compile("((\\d+)x(\\d+))", Pattern.MULTILINE);
        Matcher matcher = pattern.matcher(tempVideoSize);
        String videoSize = matcher.find() ? matcher.group(0) : "";
        Point res = parseResolution(videoSize);
        if (res != null) {
            //limit the longer side to 1920
            clampSize(res, 1920);
            // Reformatted after clamping so the text used for matching is the clamped size, not
            // the original.
            videoSize = String.format(java.util.Locale.US, "%dx%d", res.x, res.y);
            boolean isH263 = "h.263".equalsIgnoreCase(videoCodec);
            // Orientation comes from the clamped size, so a portrait request is compared with
            // portrait entries such as "720x1280 (720p)".
            List<String> available_resolutions = VideoCodecConfig.getResolutions(videoCodec, getOrientation(videoSize));
            if (available_resolutions == null) {
                available_resolutions = new ArrayList<>();
            }
            for (int i = 0; i < available_resolutions.size(); i++) {
                String resolution = available_resolutions.get(i);
                // Matching is by substring of the lowercased label, which lets a bare "1280x720"
                // find "1280x720 (720p)"; the first matching entry wins.
                if (TextUtils.isEmpty(videoSize) == false && resolution.toLowerCase().contains(videoSize)) {
                    return resolution;
                }
            }
            // h.263 accepts only its fixed CIF-family labels, so any unmatched size falls back to
            // its QCIF default.
            if (TextUtils.isEmpty(videoSize) || isH263) {
                videoSize = VideoCodecConfig.defaultVideoSize(videoCodec, getOrientation(videoSize));
            } else {
                if ("h.264".equalsIgnoreCase(videoCodec)) {
                    //ensure h264 resolutions are even
                    int w = res.x;
                    int h = res.y;
                    // Example: 1281x721 becomes 1280x720. The result carries no label because it
                    // matched no list entry.
                    if ((w % 2 != 0) || (h % 2 != 0)) {
                        if (w % 2 != 0) {
                            w = (w / 2) * 2;
                        }
                        if (h % 2 != 0) {
                            h = (h / 2) * 2;
                        }
                        videoSize = String.format(java.util.Locale.US, "%dx%d", w, h);
                    }
                }
            }
        } else {
            // For unparseable or empty input getOrientation returns LANDSCAPE, so codecs other
            // than h.263 get "854X480 (480p)".
            videoSize = VideoCodecConfig.defaultVideoSize(videoCodec, getOrientation(videoSize));
        }
        return videoSize;
    }

    /**
     * Resolves a bitrate, or in VBR mode a quality level, for the audio codec from the first token
     * of the input. VBR matches against the codec's quality labels and returns a whole label. CBR
     * returns "<value> kb/s" and checks the value against the table only for amr and 3gp. Codecs
     * with no list for the mode get the bare token back, e.g. wav with "1411 kbps" gives "1411".
     */
    public static String chooseAudioBitrate(String audioCodec, String audioBitrate_orQuality, String audioRateMode) {
        if (audioCodec == null) {
            audioCodec = "";
        }
        if (audioRateMode == null) {
            audioRateMode = "";
        }
        if (audioBitrate_orQuality == null) {
            audioBitrate_orQuality = "";
        }
        audioCodec = audioCodec.toLowerCase().trim();
        audioRateMode = audioRateMode.toLowerCase().trim();
        String bitrate = audioBitrate_orQuality.toLowerCase().trim().split(" ")[0];
        List<String> bitrates;
        // Only the mode "vbr" selects quality levels; any other mode, including empty, is handled
        // as CBR.
        final boolean vbr_mode = "vbr".equalsIgnoreCase(audioRateMode);
        if (vbr_mode) {
            bitrates = AudioCodecConfig.getQualityLevels(audioCodec);
        } else {
            bitrates = AudioCodecConfig.getBitrates(audioCodec);
        }
        if (bitrates != null && bitrates.isEmpty() == false) {
            String required_bitrate = bitrate;
            // Index of the fallback entry, or -1 when the codec has no default in this mode.
            int index = AudioCodecConfig.indexOfDefaultBitrate(audioCodec, vbr_mode ? "vbr" : "cbr");
            try {
                // A non-numeric token jumps to the catch block, which substitutes the default
                // entry.
                float tempFloat = Float.parseFloat(required_bitrate);
                if (vbr_mode) {
                    boolean found = false;
                    // Values compare as floats, so both "3" and "3.0" pick the mp3 level "3 ( <
                    // 195 kbps)".
                    for (String available_bitrate : bitrates) {
                        float current = Float.parseFloat(available_bitrate.trim().split(" ")[0]);
                        if (tempFloat == current) {
                            bitrate = available_bitrate;
                            found = true;
                            break;
                        }
                    }
                    // With no match, mp3 falls back to its default level "5 ( < 150 kbps)";
                    // without a default index the raw number is kept.
                    if (found == false && index >= 0) {
                        bitrate = bitrates.get(index);
                    } else if (found == false) {
                        bitrate = required_bitrate;
                    }
                } else {
                    // amr and 3gp bitrates are held to the listed modes: "12.2" gives "12.2 kb/s",
                    // while "9" matches nothing and takes the default "12.2 kb/s".
                    if ("amr".equalsIgnoreCase(audioCodec) || "3gp".equalsIgnoreCase(audioCodec)) {
                        //special case for AMR
                        boolean found = false;
                        for (String available_bitrate : bitrates) {
                            float current = Float.parseFloat(available_bitrate.trim().split(" ")[0]);
                            if (tempFloat == current) {
                                // The table's own token is used, so an input of "7.40" is returned
                                // as "7.4 kb/s".
                                bitrate = String.format(Locale.US, "%s kb/s", available_bitrate.trim().split(" ")[0]);
                                found = true;
                                break;
                            }
                        }
                        if (found == false && index >= 0) {
                            bitrate = String.format(Locale.US, "%s kb/s", bitrates.get(index).split(" ")[0]);
                        } else if (found == false) {
                            bitrate = String.format(Locale.US, "%s kb/s", required_bitrate);
                        }
                    } else {
                        // Other CBR codecs pass any number through without checking it against the
                        // list, e.g. aac with "100" gives "100 kb/s".
                        bitrate = String.format(Locale.US, "%s kb/s", required_bitrate);
                    }
                }
            } catch (NumberFormatException e) {
                //not a number: fall back to the default entry if there is one
                if (index >= 0) {
                    // Fallback in CBR mode is the default entry's numeric token plus " kb/s", e.g.
                    // aac with "abc" gives "160 kb/s". In VBR mode the full level label replaces
                    // it on the next lines.
                    bitrate = bitrates.get(index).split(" ")[0];
                    if (vbr_mode) {
                        bitrate = bitrates.get(index);
                    } else {
                        bitrate = String.format(Locale.US, "%s kb/s", bitrate);
                    }
                } else {
                    bitrate = required_bitrate;
                }
            }
        }
        return bitrate;
    }

    /**
     * Shrinks p in place so its longer side is at most clampValue, keeping the aspect ratio and
     * truncating the shorter side. Example: with 1920, 3840x2160 becomes 1920x1080 and 1080x2400
     * becomes 864x1920. Null or non-positive points are left unchanged.
     */
    public static void clampSize(Point p, int clampValue) {
        if (p != null && p.x > 0 && p.y > 0) {
            double ratio = ((double) p.x / p.y);
            // Ratio 1 satisfies both conditions. The first wins when x exceeds the limit, and for
            // a square y is then set to the same limit.
            if (ratio >= 1 && p.x > clampValue) {
                p.x = clampValue;
                p.y = (int) ((1.0 / ratio) * clampValue);
            } else if (ratio <= 1 && p.y > clampValue) {
                p.y = clampValue;
                p.x = (int) (ratio * clampValue);
            }
        }

    }

    /**
     * Classifies by comparing width and height. Null or unparseable text counts as LANDSCAPE,
     * which decides the default size chosen for bad input.
     */
    public static Orientation getOrientation(String sizeText) {
        Point size = parseResolution(sizeText);
        Orientation orientation = Orientation.LANDSCAPE;
        if (size == null) {
            orientation = Orientation.LANDSCAPE;
        } else if (size.x < size.y) {
            orientation = Orientation.PORTRAIT;
        } else if (size.x == size.y) {
            orientation = Orientation.SQUARE;
        } else {
            orientation = Orientation.LANDSCAPE;
        }
        return orientation;
    }

    /**
     * Returns the codec's matching rate mode in upper case, e.g. mp3 with "vbr" gives "VBR". A
     * mode the codec lacks gives "CBR", as with aac and "vbr". Codecs with no mode list (wav, flac
     * or unknown names) get the lowercased, trimmed input back unchanged.
     */
    public static String chooseRateMode(String audioCodec, String encodingMode) {
        if (encodingMode == null) {
            encodingMode = "";
        }
        if (audioCodec == null) {
            audioCodec = "";
        }
        audioCodec = audioCodec.toLowerCase().trim();
        encodingMode = encodingMode.toLowerCase().trim();
        final List<String> audioModes = AudioCodecConfig.getBitrateModes(audioCodec);
        final String defaultMode = "cbr";
        if (audioModes == null || audioModes.isEmpty()) {
            //ignore
        } else {
            boolean found = false;
            for (String audioMode : audioModes) {
                if (encodingMode.equalsIgnoreCase(audioMode)) {
                    encodingMode = audioMode.toUpperCase();
                    found = true;
                    break;
                }
            }
            if (found == false) {
                encodingMode = defaultMode.toUpperCase();
            }
        }
        return encodingMode;
    }

    /**
     * Accepts the first token as kb/s when it parses to a number from 5 to 50000 inclusive,
     * keeping its original text: "2500 kbps" gives "2500 kb/s". Values outside the range and
     * non-numbers become "1000 kb/s".
     */
    public static String normalizeVideoBitrate(String bitrate) {
        if (bitrate == null) {
            bitrate = "";
        }
        bitrate = bitrate.toLowerCase().trim();
        bitrate = bitrate.split(" ")[0];
        try {
            Float tempFloat = Float.parseFloat(bitrate);

            if (tempFloat < 5f || tempFloat > 50000) {
                bitrate = String.format(Locale.US, "%s kb/s", String.valueOf(1000));
            } else {
                bitrate = String.format(Locale.US, "%s kb/s", bitrate);
            }
        } catch (NumberFormatException e) {
            bitrate = String.format(Locale.US, "%s kb/s", String.valueOf(1000));
        }
        return bitrate;
    }

    /**
     * Snaps a sample rate to the codec's table and returns "<n> Hz". An exact integer match is
     * kept; anything else, including non-numbers, takes the default: 8000 for amr and 3gp, 48000
     * for flac, 44100 otherwise. Example: "12000" is kept for mp3 but becomes "44100 Hz" for aac.
     * Unknown codecs get the lowercased first token back.
     */
    public static String chooseSampleRate(String audioCodec, String sampleRate) {
        if (sampleRate == null) {
            sampleRate = "";
        }
        if (audioCodec == null) {
            audioCodec = "";
        }
        audioCodec = audioCodec.toLowerCase().trim();
        sampleRate = sampleRate.toLowerCase().trim();
        sampleRate = sampleRate.split(" ")[0];
        List<String> sampleRates = AudioCodecConfig.getSampleRates(audioCodec);
        int index = AudioCodecConfig.defaultSampleRateIndex(audioCodec);
        if (sampleRates == null || sampleRates.isEmpty()) {
            //ignore
        } else {
            try {
                //try to parse rate
                int user_input = Integer.parseInt(sampleRate);
                boolean found = false;
                for (String rate : sampleRates) {
                    // Table entries such as "44100 Hz" are compared by their leading number.
                    int res = Integer.parseInt(rate.toLowerCase().trim().split(" ")[0]);
                    if (user_input == res) {
                        sampleRate = String.format(Locale.US, "%d Hz", user_input);
                        found = true;
                        break;
                    }
                }
                // Without a default index, an unmatched token is returned as typed, without the Hz
                // suffix.
                if (found == false && index >= 0) {
                    int tempInt = Integer.parseInt(sampleRates.get(index).toLowerCase().trim().split(" ")[0]);
                    sampleRate = String.format(Locale.US, "%d Hz", tempInt);
                }
            } catch (java.lang.NumberFormatException ex) {
                if (index >= 0) {
                    int i = Integer.parseInt(sampleRates.get(index).toLowerCase().trim().split(" ")[0]);
                    sampleRate = String.format(Locale.US, "%d Hz", i);
                }
            }
        }
        return sampleRate;
    }

    /**
     * Clamps the first token to 1 to 30 fps and appends " fps". Values below 1 give "1.0 fps";
     * values above 30 and non-numbers give "30.0 fps". Whole numbers are reformatted ("24" gives
     * "24.0 fps"), while fractional ones keep their text ("23.976" gives "23.976 fps").
     */
    public static String normalizeFrameRate(String frameRate) {
        if (frameRate == null) {
            frameRate = "";
        }
        frameRate = frameRate.toLowerCase().trim();
        frameRate = frameRate.split(" ")[0];
        try {
            Float tempFloat = Float.parseFloat(frameRate);
            if (tempFloat < 1f) {
                frameRate = minFpsText + " fps";
            } else if (tempFloat > 30f) {
                frameRate = maxFpsText + " fps";
            } else if (tempFloat.intValue() == tempFloat.floatValue()) {
                frameRate = String.format(Locale.US, "%.1f fps", tempFloat);
            } else {
                frameRate = String.format(Locale.US, "%s fps", frameRate);
            }
        } catch (NumberFormatException e) {
            frameRate = maxFpsText + " fps";
        }
        return frameRate;
    }

    /**
     * Returns the requested layout when the codec lists it. Otherwise "1" and "2" map to mono and
     * stereo, and any other text takes the codec default, stereo when listed and mono otherwise.
     * Unknown codecs, having an empty list, give "mono".
     */
    public static String chooseChannels(String audioCodec, String channelsLayout) {
        if (channelsLayout == null) {
            channelsLayout = "";
        }
        if (audioCodec == null) {
            audioCodec = "";
        }
        audioCodec = audioCodec.toLowerCase().trim();
        channelsLayout = channelsLayout.toLowerCase().trim();
        String channels = "mono";
        //default
        int defaultPos = AudioCodecConfig.defaultChannelIndex(audioCodec);
        List<String> channelsList = AudioCodecConfig.getChannelLayouts(audioCodec);
        if (channelsList == null || channelsList.isEmpty()) {
        } else {
            boolean found = false;
            for (String channelLayout : channelsList) {
                if (channelsLayout.equalsIgnoreCase(channelLayout)) {
                    channels = channelsLayout;
                    found = true;
                    break;
                }
            }
            if (found == false) {
                //handle mono\stereo
                if (channelsLayout.equals("2")) {
                    channels = "stereo";
                } else if (channelsLayout.equals("1")) {
                    channels = "mono";
                } else if (defaultPos >= 0) {
                    channels = channelsList.get(defaultPos);
                }
            }
        }
        return channels;
    }

    /**
     * Reduces an integer rotation modulo 360 and returns it as text. Java's remainder keeps the
     * sign, so "450" gives "90", "720" gives "0" and "-90" stays "-90". Non-integers give "0".
     */
    public static String normalizeRotation(String rotation) {
        if (rotation == null) {
            rotation = "";
        }
        rotation = rotation.toLowerCase().trim();
        rotation = rotation.split(" ")[0];
        try {
            int intValue = Integer.parseInt(rotation);
            intValue %= 360;
            rotation = Integer.toString(intValue);
        } catch (NumberFormatException e) {
            rotation = Integer.toString(0);
        }
        return rotation;
    }

    /**
     * Snaps the first token to the codec's bit depths and returns "<n> Bit". Only wav and flac
     * have lists; other codecs get the token back unchanged. An unlisted depth or a non-number
     * takes the "24 Bit" default, so flac with "32" gives "24 Bit" while wav keeps "32 Bit".
     */
    public static String chooseBitDepth(String audioCodec, String bitDepth) {
        if (bitDepth == null) {
            bitDepth = "";
        }
        if (audioCodec == null) {
            audioCodec = "";
        }
        audioCodec = audioCodec.toLowerCase().trim();
        bitDepth = bitDepth.toLowerCase().trim();
        bitDepth = bitDepth.split(" ")[0];
        List<String> bitDepthList = AudioCodecConfig.getBitDepths(audioCodec);
        int index = AudioCodecConfig.defaultBitDepthIndex(audioCodec);
        if (bitDepthList == null || bitDepthList.isEmpty()) {
        } else {
            try {
                //try to parse bit depth
                int user_input = Integer.parseInt(bitDepth);
                boolean found = false;
                for (String rate : bitDepthList) {
                    int res = Integer.parseInt(rate.toLowerCase().split(" ")[0]);
                    if (user_input == res) {
                        bitDepth = String.format(Locale.US, "%d Bit", user_input);
                        found = true;
                        break;
                    }
                }
                if (found == false && index >= 0) {
                    int tempInt = Integer.parseInt(bitDepthList.get(index).toLowerCase().split(" ")[0]);
                    bitDepth = String.format(Locale.US, "%d Bit", tempInt);
                }
            } catch (java.lang.NumberFormatException ex) {
                if (index >= 0) {
                    int i = Integer.parseInt(bitDepthList.get(index).toLowerCase().split(" ")[0]);
                    bitDepth = String.format(Locale.US, "%d Bit", i);
                }
            }
        }
        return bitDepth;
    }

    /**
     * Keeps the normalized codec when the container allows it, else uses the container's first
     * listed codec: ("mp4", "h264") gives "h.264", and ("webm", "h264") gives "vp8". An unknown
     * container returns the normalized name as is.
     */
    public static String chooseVideoCodec(String videoFormat, String videoCodecName) {
        if (videoFormat == null) {
            videoFormat = "";
        }
        if (videoCodecName == null) {
            videoCodecName = "";
        }
        videoFormat = videoFormat.toLowerCase().trim();
        String videoCodec = videoCodecName.toLowerCase().trim();
        videoCodec = VideoCodecConfig.normalizeCodecName(videoCodec);
        List<String> videoCodecs = VideoCodecConfig.getContainerCodecs(videoFormat);
        if (videoCodecs == null || videoCodecs.isEmpty()) {
            //ignore
        } else {
            String required_name = videoCodec;
            // The default is set first and overwritten only on a match, which is why the required
            // name must already be normalized to compare with the table entries.
            videoCodec = VideoCodecConfig.defaultCodec(videoFormat);
            if (videoCodecs.contains(required_name)) {
                videoCodec = required_name;
            }
        }
        return videoCodec;
    }


    /**
     * Static tables of containers, their codecs, per-codec resolutions and audio formats. They are
     * filled once by the static block and keyed by lowercase normalized names, and lookups
     * normalize or lowercase their input to hit these keys.
     */
    public static final class VideoCodecConfig {

        //NOTE: Please keep names in lower case
        private static List<String> videoContainers;
        /**
         * Maps each container to its allowed video codecs; the first entry of each list is that
         * container's default codec.
         */
        private static Map<String, List<String>> containerCodecs;
        /**
         * Maps each codec to its resolutions. Most codecs hold plain heights, which getResolutions
         * expands; h.263 holds finished labels.
         */
        private static Map<String, List<String>> codecResolutions;
        /**
         * Maps each codec to its permitted audio formats. mpeg4 and h.264 share one list whose
         * last entry, mp3, is dropped for 3gp.
         */
        private static Map<String, List<String>> codecAudioFormats;

        static {
            videoContainers = new ArrayList<>(Arrays.asList("mp4", "webm", "3gp"));

            List<String> mp4Codecs = new ArrayList<>(Arrays.asList("mpeg4", "h.264"));
            List<String> webmCodecs = new ArrayList<>(Arrays.asList("vp8", "vp9"));
            List<String> tgpCodecs = new ArrayList<>(Arrays.asList("h.263"));
            containerCodecs = new HashMap<String, List<String>>() {{
                put("mp4", mp4Codecs);
                put("webm", webmCodecs);
                put("3gp", tgpCodecs);
            }};

            // Heights shared by four codecs. Each must parse as an integer because getResolutions
            // expands it to a 16:9 size.
            final List<String> commonResolutions = new ArrayList<>(Arrays.asList("1080", "720", "648", "576", "504", "480", "360", "288", "270", "180", "144"));
            List<String> h263Resolutions = new ArrayList<>(Arrays.asList("128x96 (SQCIF)", "176x144 (QCIF)", "352x288 (CIF)", "704x576 (4CIF)", "1408x1152 (16CIF)"));
            codecResolutions = new HashMap<String, List<String>>() {{
                put("mpeg4", commonResolutions);
                put("h.264", commonResolutions);
                put("h.263", h263Resolutions);
                put("vp8", commonResolutions);
                put("vp9", commonResolutions);
            }};

            //NOTE: Please keep names in lower case
            List<String> mp4AudioCodecs = new ArrayList<>(Arrays.asList("aac", "mp3"));
            //NOTE: Please keep names in lower case
            List<String> tgpAudioCodecs = new ArrayList<>(Arrays.asList("amr"));
            //NOTE: Please keep names in lower case
            List<String> webmAudioCodecs = new ArrayList<>(Arrays.asList("ogg"));
            codecAudioFormats = new HashMap<String, List<String>>() {{
                put("mpeg4", mp4AudioCodecs);
                put("h.264", mp4AudioCodecs);
                put("h.263", tgpAudioCodecs);
                put("vp8", webmAudioCodecs);
                put("vp9", webmAudioCodecs);
            }};
        }

        public enum Orientation {
            LANDSCAPE, PORTRAIT, SQUARE
        }

        /**
         * Fallback size when no usable input exists: QCIF for h.263 whatever the orientation, else
         * a 480-line size chosen by orientation. The upper-case X still parses, since
         * parseResolution lowercases.
         */
        static String defaultVideoSize(String videoCodec, Orientation orientation) {
            if (videoCodec == null) {
                videoCodec = "";
            }
            videoCodec = normalizeCodecName(videoCodec);
            //default for 3gp
            String defaultSize = "176x144 (QCIF)";
            if (videoCodec.equalsIgnoreCase("h.263")) {
                defaultSize = "176x144 (QCIF)";
            } else if (orientation == Orientation.SQUARE) {
                defaultSize = "480x480";
            } else if (orientation == Orientation.PORTRAIT) {
                defaultSize = "480X854 (480p)";
            } else {
                defaultSize = "854X480 (480p)";
            }
            return defaultSize;
        }

        /**
         * Returns a copy, so callers cannot alter the container list.
         */
        static List<String> getVideoContainers() {
            return new ArrayList<>(videoContainers);
        }

        /**
         * Returns a copy of the container's codec list; a null or unknown container gives an empty
         * list rather than null.
         */
        static List<String> getContainerCodecs(String container) {
            List<String> codecs = null;
            if (container == null) {
                codecs = new ArrayList<>();
            } else {
                container = container.toLowerCase().trim();
                List<String> res = containerCodecs.get(container);
                if (res == null) {
                    res = new ArrayList<>();
                }
                codecs = new ArrayList<>(res);
            }
            return codecs;
        }

        /**
         * Lists the audio formats allowed with a video codec. For container "3gp" with mpeg4 or h.264
         * the result is just "aac". A null or unknown video codec gives an empty list.
         */
        static List<String> getAudioFormatsForCodec(String container, String videoCodec) {
            List<String> audioCodecs = null;
            if (videoCodec == null) {
                audioCodecs = new ArrayList<>();
            } else {
                if (container == null) {
                    container = "";
                }
                videoCodec = normalizeCodecName(videoCodec);
                container = container.toLowerCase().trim();
                // The key is the normalized name, so "h264" or "libvpx" resolve to the same lists
                // as "h.264" and "vp8".
                List<String> tempAudioCodecs = codecAudioFormats.get(videoCodec.toLowerCase());

                if (tempAudioCodecs == null) {
                    tempAudioCodecs = new ArrayList<>();
                } else {
                    //make copy
                    tempAudioCodecs = new ArrayList<>(tempAudioCodecs);
                }
                if ("3gp".equalsIgnoreCase(container)
                        && ("mpeg4".equalsIgnoreCase(videoCodec) || "h.264".equalsIgnoreCase(videoCodec))) {
                    //drop the last entry for 3gp with mpeg4 or h.264
                    //NOTE: mp3 should be the last from the list
                    final int last_pos = tempAudioCodecs.size() - 1;
                    // The result is a subList view over the copy made above, so the shared table
                    // is not touched.
                    tempAudioCodecs = tempAudioCodecs.subList(0, last_pos);
                }
                audioCodecs = tempAudioCodecs;
            }
            return audioCodecs;
        }

        /**
         * Builds display labels for a codec and orientation. Each height h becomes h by (int)(h ×
         * 16/9), swapped for portrait, and is labelled "%dx%d (%sp)". Example: 1080 gives
         * "1920x1080 (1080p)", and 480 gives "853x480 (480p)", or "852x480 (480p)" for h.264 after
         * rounding down to even.
         */
        static List<String> getResolutions(String codec, Orientation resOrientation) {
            List<String> resolutions = null;
            if (codec == null) {
                resolutions = new ArrayList<>();
            } else {
                codec = normalizeCodecName(codec);
                resolutions = codecResolutions.get(codec.toLowerCase());
                if (resolutions == null || resolutions.isEmpty()) {
                    resolutions = new ArrayList<>();
                } else if (!"h.263".equalsIgnoreCase(codec)) {
                    //expand each height to a 16:9 size for the given orientation
                    float ratio = 16f / 9f;
                    List<String> availableResolutions = new ArrayList<>();
                    for (String resolution : resolutions) {
                        Point p = new Point();
                        int shortSide = Integer.parseInt(resolution);
                        int longSide = (int) (shortSide * ratio);
                        // SQUARE takes the landscape branch too, so square inputs are compared
                        // with 16:9 landscape labels.
                        if (resOrientation == Orientation.PORTRAIT) {
                            p.x = shortSide;
                            p.y = longSide;
                        } else {
                            //assume always landscape
                            p.x = longSide;
                            p.y = shortSide;
                        }
                        if ("h.264".equalsIgnoreCase(codec)) {
                            //ensure h264 resolutions are even
                            if (p.y % 2 != 0) {
                                p.y = (p.y / 2) * 2;
                            }
                            if (p.x % 2 != 0) {
                                p.x = (p.x / 2) * 2;
                            }
                        }
                        // The label keeps the original height text, so h.264 rounding changes the
                        // numbers but not the "(480p)" suffix.
                        availableResolutions.add(String.format(java.util.Locale.US, "%dx%d (%sp)", p.x, p.y, resolution));
                    }
                    resolutions = availableResolutions;
                }
            }
            return resolutions;
        }

        /**
         * Membership is tested after lowercasing and trimming, so " MP4 " is accepted.
         */
        static boolean isSupportedContainer(String container) {
            return (container != null && videoContainers.contains(container.toLowerCase().trim()));
        }

        /**
         * Returns the first codec listed for the container (mpeg4 for mp4, vp8 for webm, h.263 for
         * 3gp), and an empty result for empty or unknown formats.
         */
        static String defaultCodec(String format) {
            return TextUtils.isEmpty(format) ? "" : ((getContainerCodecs(format.toLowerCase().trim()) != null && getContainerCodecs(format.toLowerCase().trim()).isEmpty() == false) ? getContainerCodecs(format.toLowerCase().trim()).get(0) : "");
        }


        /**
         * Maps the table's codec names to ffmpeg encoder names, such as h.264 to h264 and vp9 to
         * libvpx-vp9. Any other name comes back lowercased and trimmed, and null stays null.
         */
        static String toFfmpegCodecName(String videoCodecName) {
            if (videoCodecName == null) {
                return null;
            }
            videoCodecName = videoCodecName.toLowerCase().trim();
            switch (videoCodecName) {
                case "mpeg4":
                    videoCodecName = "mpeg4";
                    break;
                case "h.264":
                    videoCodecName = "h264";
                    break;
                case "h.263":
                    videoCodecName = "h263";
                    break;
                case "vp8":
                    videoCodecName = "libvpx";
                    break;
                case "vp9":
                    videoCodecName = "libvpx-vp9";
                    break;
            }
            return videoCodecName;
        }

        /**
         * Inverse of toFfmpegCodecName for the listed codecs, and it also accepts the table names
         * themselves, so both "h264" and "h.264" give "h.264". Unknown names come back lowercased
         * and trimmed, and null stays null.
         */
        static String normalizeCodecName(String videoCodecName) {
            if (videoCodecName == null) {
                return null;
            }
            videoCodecName = videoCodecName.toLowerCase().trim();
            switch (videoCodecName) {
                case "mpeg4":
                    videoCodecName = "mpeg4";
                    break;
                case "h264":
                case "h.264":
                    videoCodecName = "h.264";
                    break;
                case "h263":
                case "h.263":
                    videoCodecName = "h.263";
                    break;
                case "libvpx":
                    videoCodecName = "vp8";
                    break;
                case "libvpx-vp9":
                    videoCodecName = "vp9";
                    break;

            }
            return videoCodecName;
        }
    }//class VideoCodecConfig

    /**
     * Static per-format audio tables keyed by lowercase format names, where aliases share lists:
     * m4a with aac, and 3gp with amr. The list getters return copies and fall back to empty lists.
     * The default-index methods find a fixed entry in those copies and return -1 when it is
     * absent.
     */
    public static final class AudioCodecConfig {
        /**
         * Formats accepted by isSupportedAudioFormat.
         */
        private static List<String> audioFormats = new ArrayList<>(Arrays.asList("aac", "m4a", "mp3", "amr", "3gp", "ogg", "flac", "wav"));
        private static HashMap<String, List<String>> sampleRatesByFormat;
        /**
         * Formats without an entry here, such as wav and flac, have no rate modes, so
         * chooseRateMode returns their input untouched.
         */
        private static HashMap<String, List<String>> bitrateModesByFormat;
        private static HashMap<String, List<String>> channelsByFormat;
        private static HashMap<String, List<String>> bitratesByFormat;
        /**
         * Only mp3 has VBR quality levels, so VBR lookups for any other format yield empty lists.
         */
        private static HashMap<String, List<String>> qualityLevelsByFormat;
        /**
         * Only wav and flac carry bit depths; supportsBitDepth tests for a key here.
         */
        private static HashMap<String, List<String>> bitDepthsByFormat;
        /**
         * Maps each format to the encoder name returned by getEncoderName; formats outside this
         * map fall back to their own name.
         */
        private static HashMap<String, String> encoderNames;

        static {
            encoderNames = new HashMap<String, String>() {{
                put("aac", "aac");
                put("m4a", "aac");
                put("mp3", "libmp3lame");
                put("amr", "amr_nb");
                put("3gp", "amr_nb");
                put("ogg", "libvorbis");
                put("flac", "flac");
                put("wav", "");
            }};

            List<String> aacSampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz", "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz", "48000 Hz", "96000 Hz"));
            List<String> mp3SampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz", "12000 Hz", "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz", "48000 Hz"));
            List<String> amrSampleRates = new ArrayList<>(Arrays.asList("8000 Hz"));
            List<String> oggSampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz", "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz", "48000 Hz"));
            List<String> wavSampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz", "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz", "48000 Hz", "96000 Hz"));
            List<String> flacSampleRates = new ArrayList<>(Arrays.asList("8000 Hz", "11025 Hz", "12000 Hz", "16000 Hz", "22050 Hz", "24000 Hz", "32000 Hz", "44100 Hz", "48000 Hz"));

            sampleRatesByFormat = new HashMap<String, List<String>>() {{
                put("aac", aacSampleRates);
                put("m4a", aacSampleRates);
                put("mp3", mp3SampleRates);
                put("3gp", amrSampleRates);
                put("amr", amrSampleRates);
                put("ogg", oggSampleRates);
                put("wav", wavSampleRates);
                put("flac", flacSampleRates);
            }};

            final List<String> defaultAAcModes = new ArrayList<>(Arrays.asList("cbr"));
            final List<String> defaultMp3Modes = new ArrayList<>(Arrays.asList("cbr", "vbr"));
            final List<String> defaultAmrModes = new ArrayList<>(Arrays.asList("cbr"));
            final List<String> defaultOggModes = new ArrayList<>(Arrays.asList("cbr"));

            bitrateModesByFormat = new HashMap<String, List<String>>() {{
                put("aac", defaultAAcModes);
                put("m4a", defaultAAcModes);
                put("mp3", defaultMp3Modes);
                put("amr", defaultAmrModes);
                put("3gp", defaultAmrModes);
                put("ogg", defaultOggModes);
            }};

            final List<String> aacChannels = new ArrayList<>(Arrays.asList("mono", "stereo"));
            final List<String> amrChannels = new ArrayList<>(Arrays.asList("mono"));
            final List<String> mp3Channels = new ArrayList<>(Arrays.asList("mono", "stereo"));
            final List<String> wavChannels = new ArrayList<>(Arrays.asList("mono", "stereo"));
            final List<String> flacChannels = new ArrayList<>(Arrays.asList("mono", "stereo"));
            final List<String> oggChannels = new ArrayList<>(Arrays.asList("mono", "stereo"));

            channelsByFormat = new HashMap<String, List<String>>() {{
                put("aac", aacChannels);
                put("m4a", aacChannels);
                put("mp3", mp3Channels);
                put("3gp", amrChannels);
                put("amr", amrChannels);
                put("wav", wavChannels);
                put("flac", flacChannels);
                put("ogg", oggChannels);
            }};


            List<String> aacBitrates = new ArrayList<>(
                    Arrays.asList("24 kbps", "32 kbps", "48 kbps", "56 kbps", "64 kbps", "112 kbps", "128 kbps", "160 kbps", "192 kbps", "224 kbps", "256 kbps", "320 kbps")
            );

            List<String> amrBitrates = new ArrayList<>(
                    Arrays.asList("4.75 kbps", "5.15 kbps", "5.9 kbps", "6.7 kbps", "7.4 kbps", "7.95 kbps", "10.2 kbps", "12.2 kbps")
            );

            List<String> mp3Bitrates = new ArrayList<>(
                    Arrays.asList("16 kbps", "24 kbps", "32 kbps", "40 kbps", "48 kbps", "64 kbps", "80 kbps", "96 kbps", "112 kbps", "128 kbps", "160 kbps", "192 kbps", "224 kbps", "256 kbps", "320 kbps")
            );
            List<String> oggBitrates = new ArrayList<>(Arrays.asList("24 kbps", "32 kbps", "48 kbps", "56 kbps", "64 kbps", "96 kbps", "112 kbps", "128 kbps", "144 kbps", "160 kbps", "192 kbps", "224 kbps", "256 kbps", "288 kbps", "320 kbps"));


            bitratesByFormat = new HashMap<String, List<String>>() {{
                put("aac", aacBitrates);
                put("m4a", aacBitrates);
                put("mp3", mp3Bitrates);
                put("amr", amrBitrates);
                put("3gp", amrBitrates);
                put("ogg", oggBitrates);
            }};


            List<String> mp3QualityLevels = new ArrayList<>(Arrays.asList("0 ( < 260 kbps)", "1 ( < 250 kbps)", "2 ( < 210 kbps)", "3 ( < 195 kbps)", "4 ( < 185 kbps)", "5 ( < 150 kbps)", "6 ( < 130 kbps)", "7 ( < 120 kbps)", "8 ( < 105 kbps)", "9 ( < 85 kbps)"));
            qualityLevelsByFormat = new HashMap<String, List<String>>() {{
                put("mp3", mp3QualityLevels);
            }};


            List<String> wavBitDepths = new ArrayList<>(Arrays.asList("16 Bit", "24 Bit", "32 Bit"));
            List<String> flacBitDepths = new ArrayList<>(Arrays.asList("16 Bit", "24 Bit"));
            bitDepthsByFormat = new HashMap<String, List<String>>() {{
                put("wav", wavBitDepths);
                put("flac", flacBitDepths);
            }};
        }


        /**
         * Finds the index of the default entry in the codec's list for the mode. In CBR that is
         * 12.2 kbps for amr and 3gp, 128 kbps for mp3 and 160 kbps otherwise; in VBR it is quality
         * level 5. Example: aac CBR gives 7 and mp3 VBR gives 5. Returns -1 for null arguments or
         * when the list lacks that entry, e.g. wav, or any VBR codec other than mp3.
         */
        static int indexOfDefaultBitrate(String codec, String bitrate_mode) {
            int pos = -1;
            if (codec == null || bitrate_mode == null) {
            } else {
                codec = codec.toLowerCase().trim();
                bitrate_mode = bitrate_mode.toLowerCase().trim();
                // Every mode other than "cbr" is handled as VBR.
                boolean vbr_mode = "cbr".equalsIgnoreCase(bitrate_mode) == false;
                if (!vbr_mode) {
                    List<String> bitrates = getBitrates(codec);
                    if ("amr".equalsIgnoreCase(codec) || "3gp".equalsIgnoreCase(codec)) {
                        final String def_amr_bitrate = "12.2 kbps";
                        pos = bitrates.indexOf(def_amr_bitrate);
                    } else if ("mp3".equalsIgnoreCase(codec)) {
                        final String def_mp3_bitrate = "128 kbps";
                        pos = bitrates.indexOf(def_mp3_bitrate);
                    } else {
                        final String def_bitrate = "160 kbps";
                        pos = bitrates.indexOf(def_bitrate);
                    }
                } else {
                    List<String> qualityLevels = getQualityLevels(codec);
                    final String def_quality_level = "5 ( < 150 kbps)";
                    pos = qualityLevels.indexOf(def_quality_level);
                }
            }
            return pos;
        }

        static List<String> getAudioFormats() {
            return new ArrayList<>(audioFormats);
        }

        static List<String> getBitrateModes(String audioCodecName) {
            List<String> modes = null;
            if (audioCodecName == null) {
                modes = new ArrayList<>();
            } else {
                audioCodecName = audioCodecName.toLowerCase().trim();
                List<String> res = bitrateModesByFormat.get(audioCodecName);
                if (res == null) {
                    res = new ArrayList<>();

                }
                modes = new ArrayList<>(res);
            }
            return modes;
        }

        static List<String> getBitrates(String audioCodecName) {
            List<String> bitrates = null;
            if (audioCodecName == null) {
                bitrates = new ArrayList<>();
            } else {
                audioCodecName = audioCodecName.toLowerCase().trim();
                List<String> res = bitratesByFormat.get(audioCodecName);
                if (res == null) {
                    res = new ArrayList<>();
                }
                bitrates = new ArrayList<>(res);
            }
            return bitrates;
        }


        static List<String> getQualityLevels(String audioCodecName) {
            List<String> qualityLevels = null;
            if (audioCodecName == null) {
                qualityLevels = new ArrayList<>();
            } else {
                audioCodecName = audioCodecName.toLowerCase().trim();
                List<String> res = qualityLevelsByFormat.get(audioCodecName);
                if (res == null) {
                    res = new ArrayList<>();

                }
                qualityLevels = new ArrayList<>(res);
            }
            return qualityLevels;
        }


        static List<String> getBitDepths(String audioCodecName) {
            List<String> bitDepths = null;
            if (audioCodecName == null) {
                bitDepths = new ArrayList<>();
            } else {
                audioCodecName = audioCodecName.toLowerCase().trim();
                List<String> res = bitDepthsByFormat.get(audioCodecName);
                if (res == null) {
                    res = new ArrayList<>();

                }
                bitDepths = new ArrayList<>(res);
            }
            return bitDepths;
        }

        /**
         * Index of "24 Bit": 1 for both wav and flac, and -1 for formats without bit depths.
         */
        static int defaultBitDepthIndex(String audioCodecName) {
            int index = -1;
            if (audioCodecName == null) {
                audioCodecName = "";
            }
            audioCodecName = audioCodecName.toLowerCase().trim();
            List<String> bitDepths = getBitDepths(audioCodecName);
            index = bitDepths.indexOf("24 Bit");
            return index;
        }

        static List<String> getSampleRates(String format) {
            List<String> sampleRates = null;
            if (format == null) {
                sampleRates = new ArrayList<>();
            } else {
                format = format.toLowerCase().trim();
                List<String> res = sampleRatesByFormat.get(format);
                if (res == null) {
                    res = new ArrayList<>();
                }
                sampleRates = new ArrayList<>(res);
            }
            return sampleRates;
        }

        /**
         * 44100 Hz is the general default, overridden by 8000 Hz for amr and 3gp, whose only rate
         * it is, and by 48000 Hz for flac. So aac gives 6 and flac gives 8.
         */
        static int defaultSampleRateIndex(String format) {
            int index = -1;
            if (format == null) {
                format = "";
            }
            List<String> rates = getSampleRates(format);
            index = rates.indexOf("44100 Hz");
            if ("amr".equalsIgnoreCase(format) || "3gp".equalsIgnoreCase(format)) {
                index = rates.indexOf("8000 Hz");
            } else if ("flac".equalsIgnoreCase(format)) {
                index = rates.indexOf("48000 Hz");
            }
            return index;
        }


        static List<String> getChannelLayouts(String format) {
            List<String> channels = null;
            if (format == null) {
                channels = new ArrayList<>();
            } else {
                format = format.toLowerCase().trim();
                List<String> res = channelsByFormat.get(format);
                if (res == null) {
                    res = new ArrayList<>();
                }
                channels = new ArrayList<>(res);
            }
            return channels;
        }

        /**
         * True for wav and flac only, the formats with a bit-depth list.
         */
        static boolean supportsBitDepth(String audioFormat) {
            if (audioFormat == null) {
                audioFormat = "";
            }
            audioFormat = audioFormat.toLowerCase().trim();
            return (bitDepthsByFormat.get(audioFormat) != null);
        }

        /**
         * Prefers stereo when the format lists it, else mono; unknown formats give -1.
         */
        static int defaultChannelIndex(String audioFormat) {
            if (audioFormat == null) {
                audioFormat = "";
            }
            audioFormat = audioFormat.toLowerCase().trim();
            List<String> channelList = getChannelLayouts(audioFormat);
            int index = channelList.indexOf("mono");
            if (channelList.indexOf("stereo") != -1) {
                index = channelList.indexOf("stereo");
            }
            return index;
        }

        /**
         * Returns the encoder name for the format, or the lowercased, trimmed format itself when
         * the map has no entry for it.
         */
        public static String getEncoderName(String audioFormat) {
            if (audioFormat == null) {
                audioFormat = "";
            }
            audioFormat = audioFormat.toLowerCase().trim();
            return (encoderNames.get(audioFormat) != null) ? encoderNames.get(audioFormat) : audioFormat;
        }


        /**
         * @param format Audio format string
         * @return true if supported, false otherwise
         */
        public static boolean isSupportedAudioFormat(String format) {
            if (format == null) {
                format = "";
            }
            format = format.toLowerCase().trim();
            // Empty input is rejected before the list is checked.
            return !TextUtils.isEmpty(format) && MediaConfigHelper.AudioCodecConfig.getAudioFormats().contains(format.toLowerCase().trim());
        }
    }//class AudioCodecConfig
}
