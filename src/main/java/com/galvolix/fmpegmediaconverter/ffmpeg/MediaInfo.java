/*
 * Holds what was parsed from ffmpeg's log for one file: text fields as cut from the log, plus a
 * numeric duration that decides whether the entry can be used.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import android.text.TextUtils;

/**
 * What ffmpeg's log tells about one media file. FfmpegManager.probeMedia fills the fields with
 * the lowercased parts it cuts from the log, e.g. "h264", "320x240", "25 fps", "44100 hz",
 * "stereo", "128 kb/s"; a part it did not find is the text "null".
 */
public class MediaInfo {

    /**
     * Set once at construction; every other field is filled in afterwards.
     */
    public final String path;
    public String durationText;
    /** Duration in ms; -1 when the log gives none that parses. */
    public long duration;
    public String videoCodec;
    public String resolution;
    public String videoBitrate;
    public String fps;
    public String audioCodec;
    public String sampleRate;
    public String channels;
    public String audioBitrate;
    public String rotation;

    public MediaInfo(String path) {
        this.path = path;
    }

    public boolean hasVideo() {
        return !TextUtils.isEmpty(videoCodec);
    }

    public boolean hasAudio() {
        return !TextUtils.isEmpty(audioCodec);
    }

    /**
     * False for the empty entry MediaHelper hands back when no file was usable.
     */
    public boolean isValid() {
        // A zero duration and the -1 marker both fail here, so a file whose log gave no length is
        // never valid, whatever streams it has.
        return !TextUtils.isEmpty(path) && duration > 0 && (hasVideo() || hasAudio());
    }
}
