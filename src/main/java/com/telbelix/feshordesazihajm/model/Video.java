/*
 * Holds one video file's properties, such as codecs, bitrates, resolution, rotation, size and
 * duration. fromFfmpeg builds it from an ffmpeg MediaInfo result, and it travels between Android
 * components as a Parcelable. Most string setters store an empty string in place of null or the
 * text "null". The orientation is worked out only inside setResolution. The parcel holds every
 * field except orientation, so an object read back from a parcel has no orientation until
 * setResolution is called again.
 */
package com.telbelix.feshordesazihajm.model;

import android.content.Context;
import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galvolix.audiovideoconfig.MediaConfigHelper;
import com.galvolix.fmpegmediaconverter.ffmpeg.MediaInfo;
import com.media.file.util.MediaFileUtils;
import com.telbelix.feshordesazihajm.util.MediaUtil;

import java.io.File;
import java.util.Locale;

public class Video
implements Parcelable {
    /**
     * Android finds Parcelable types through this public static CREATOR; both overrides hand off
     * to the helper methods above them.
     */
    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>(){

        public Video fromParcel(Parcel parcel) {
            return new Video(parcel);
        }

        public Video[] newVideoArray(int size) {
            return new Video[size];
        }

        @Override
        public Video createFromParcel(Parcel parcel) {
            return this.fromParcel(parcel);
        }

        @Override
        public Video[] newArray(int size) {
            return this.newVideoArray(size);
        }
    };
    private String fps;
    private String audioBitrate;
    private String audioCodec;
    private String channels;
    private String videoCodec;
    private String frameRate;
    /**
     * Size in bytes, which fromFfmpeg reads from the file on disk.
     */
    private long fileSize;
    private String videoBitrate;
    private String extension;
    private String sampleRate;
    private String path;
    private String previewPath;
    private String resolution;
    private boolean hasAudio;
    private String title;
    private long duration;
    private int flags;
    private boolean selected;
    /**
     * Kept in 0..359 when set through setRotation.
     */
    private int rotation;
    private Orientation orientation;

    public Video() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change to one side must be
     * mirrored in the other. Booleans travel as bytes, and any non-zero byte means true.
     */
    protected Video(Parcel parcel) {
        this.videoCodec = parcel.readString();
        this.audioCodec = parcel.readString();
        this.extension = parcel.readString();
        this.frameRate = parcel.readString();
        this.resolution = parcel.readString();
        this.fps = parcel.readString();
        this.audioBitrate = parcel.readString();
        this.channels = parcel.readString();
        this.videoBitrate = parcel.readString();
        this.rotation = parcel.readInt();
        this.hasAudio = parcel.readByte() != 0;
        this.title = parcel.readString();
        this.duration = parcel.readLong();
        this.fileSize = parcel.readLong();
        this.flags = parcel.readInt();
        this.path = parcel.readString();
        this.previewPath = parcel.readString();
        this.selected = parcel.readByte() != 0;
        this.sampleRate = parcel.readString();
    }

    /**
     * Returns null when mediaInfo is null. Otherwise the title comes from the MediaStore, with the
     * file's base name as the fallback.
     */
    public static Video fromFfmpeg(Context context, MediaInfo mediaInfo) {
        Video video = null;
        if (mediaInfo != null) {
            video = new Video();
            video.setPath(mediaInfo.path);
            video.setTitle(MediaUtil.queryTitle(context, mediaInfo.path));
            video.setDuration(mediaInfo.duration);
            video.setAudioBitrate(mediaInfo.audioBitrate);
            video.setAudioCodec(mediaInfo.audioCodec);
            video.setDuration(mediaInfo.duration);
            // frameRate and fps are both filled from the same mediaInfo.fps value.
            video.setFrameRate(mediaInfo.fps);
            video.setFps(mediaInfo.fps);
            video.setVideoBitrate(mediaInfo.videoBitrate);
            video.setSampleRate(mediaInfo.sampleRate);
            video.setChannels(mediaInfo.channels);
            video.setVideoCodec(mediaInfo.videoCodec);
            String extension = MediaFileUtils.getExtension(mediaInfo.path);
            // Drops the first character when the value is longer than one character, so ".mp4"
            // becomes "mp4"; empty or one-character values are kept as they are.
            video.setExtension(TextUtils.isEmpty(extension) || extension.length() <= 1 ? extension : extension.substring(1));
            // Rotation must be set before the resolution, because formatRotatedSize reads
            // getRotation(). A value that does not parse as an integer gives 0.
            video.setRotation(mediaInfo.rotation);
            // The stored size is the rotated one, so a 1920x1080 clip with rotation 90 is stored
            // as 1080x1920, and setResolution then marks it PORTRAIT.
            video.setResolution(Video.formatRotatedSize(mediaInfo.resolution, video.getRotation()));
            // File.length() gives 0 for a file that doesn't exist.
            video.setFileSize(new File(mediaInfo.path).length());
            video.setHasAudio(mediaInfo.hasAudio());
        }
        return video;
    }

    // For rotations other than 0 and 180 degrees, width and height are swapped.
    protected static String formatRotatedSize(String size, int rotation) {
        // Java's % keeps the sign of its left operand, so -90 % 360 is -90; adding 360 gives 270.
        int normalized = rotation >= 0 ? rotation % 360 : rotation % 360 + 360;
        if (normalized != 0 && normalized != 180) {
            // If the size cannot be parsed into a point, it is returned unchanged.
            Point point = MediaConfigHelper.parseResolution(size);
            if (point != null) {
                // Writes height first, so "1920x1080" becomes "1080x1920"; Locale.US keeps the
                // digits ASCII.
                size = String.format(Locale.US, "%dx%d", point.y, point.x);
            }
        }
        return size;
    }

    // Derives the orientation from a "WIDTHxHEIGHT" resolution; invalid sizes count as landscape.
    private Orientation parseOrientation() {
        if (this.resolution == null) {
            this.resolution = "";
        }
        // Lower-casing lets "1920X1080" split on "x", and only the text before the first space is
        // kept. The cleaned value replaces the stored resolution, so getResolution returns it.
        this.resolution = this.resolution.toLowerCase().split(" ")[0];
        int width = -1;
        int height = -1;
        if (this.resolution != null) {
            String[] parts = this.resolution.split("x");
            // Text without exactly one "x", an empty resolution included, leaves width and height
            // at -1, so the final comparison gives SQUARE.
            if (parts.length == 2) {
                try {
                    width = Integer.parseInt(parts[0]);
                    height = Integer.parseInt(parts[1]);
                    // Zero or negative sides, like text that isn't a number, give LANDSCAPE.
                    if (width <= 0 || height <= 0) {
                        return Orientation.LANDSCAPE;
                    }
                }
                catch (NumberFormatException numberFormatException) {
                    return Orientation.LANDSCAPE;
                }
            }
        }
        // For example 720x1280 gives PORTRAIT, 1280x720 gives LANDSCAPE and 500x500 gives SQUARE.
        return width < height ? Orientation.PORTRAIT : (width == height ? Orientation.SQUARE : Orientation.LANDSCAPE);
    }

    public String getFps() {
        return this.fps;
    }

    public String getAudioBitrate() {
        return this.audioBitrate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getChannels() {
        return this.channels;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public String getVideoCodec() {
        return this.videoCodec;
    }

    public boolean getHasAudio() {
        return this.hasAudio;
    }

    public String getVideoBitrate() {
        return this.videoBitrate;
    }

    public String getExtension() {
        return this.extension;
    }

    public Orientation getOrientation() {
        return this.orientation;
    }

    public String getSampleRate() {
        return this.sampleRate;
    }

    public String getPath() {
        return this.path;
    }

    public String getResolution() {
        return this.resolution;
    }

    public int getRotation() {
        return this.rotation;
    }

    public String getTitle() {
        return this.title;
    }

    public long getDuration() {
        return this.duration;
    }

    /**
     * This and the other string setters treat null and "null" in any letter case as an empty
     * string.
     */
    public void setFps(String value) {
        this.fps = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    public void setAudioBitrate(String value) {
        this.audioBitrate = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    public void setAudioCodec(String value) {
        this.audioCodec = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    public void setChannels(String value) {
        this.channels = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public void setVideoCodec(String value) {
        this.videoCodec = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    public void setFrameRate(String value) {
        this.frameRate = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    public void setHasAudio(boolean hasAudio) {
        this.hasAudio = hasAudio;
    }

    public void setVideoBitrate(String value) {
        this.videoBitrate = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    public void setExtension(String value) {
        this.extension = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    public void setSampleRate(String value) {
        this.sampleRate = value == null || value.equalsIgnoreCase("null") ? "" : value;
    }

    /**
     * Unlike the other string setters, the path is stored as given, null included.
     */
    public void setPath(String value) {
        this.path = value;
    }

    public void setResolution(String value) {
        this.resolution = value == null || value.equalsIgnoreCase("null") ? "" : value;
        // This is the only place where orientation is assigned.
        this.orientation = parseOrientation();
    }

    /**
     * The text is parsed and brought into 0..359, so "-90" gives 270 and "450" gives 90. Null or
     * non-numeric text gives 0.
     */
    public void setRotation(String value) {
        try {
            this.rotation = Integer.parseInt(value);
            this.rotation = this.rotation >= 0 ? this.rotation % 360 : this.rotation % 360 + 360;
        }
        catch (NumberFormatException numberFormatException) {
            this.rotation = 0;
        }
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    /**
     * The order here must match the Parcel constructor. Orientation is left out and comes back
     * null after unparcelling.
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.videoCodec);
        parcel.writeString(this.audioCodec);
        parcel.writeString(this.extension);
        parcel.writeString(this.frameRate);
        parcel.writeString(this.resolution);
        parcel.writeString(this.fps);
        parcel.writeString(this.audioBitrate);
        parcel.writeString(this.channels);
        parcel.writeString(this.videoBitrate);
        parcel.writeInt(this.rotation);
        parcel.writeByte((byte)(this.hasAudio ? 1 : 0));
        parcel.writeString(this.title);
        parcel.writeLong(this.duration);
        parcel.writeLong(this.fileSize);
        parcel.writeInt(this.flags);
        parcel.writeString(this.path);
        parcel.writeString(this.previewPath);
        parcel.writeByte((byte)(this.selected ? 1 : 0));
        parcel.writeString(this.sampleRate);
    }

    public static enum Orientation {
        LANDSCAPE,
        PORTRAIT,
        SQUARE;
    }

}
