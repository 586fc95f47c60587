/*
 * Checks Video.fromFfmpeg, which turns ffmpeg's MediaInfo into the getters MainActivity reads. The
 * first test probes a real clip with FfmpegManager, so it needs ffmpeg on the host. The second
 * fills a MediaInfo by hand to cover a rotated video.
 */
package com.telbelix.feshordesazihajm.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.galvolix.audiovideoconfig.MediaConfigHelper;
import com.galvolix.fmpegmediaconverter.ffmpeg.FfmpegManager;
import com.galvolix.fmpegmediaconverter.ffmpeg.MediaInfo;
import com.galvolix.fmpegmediaconverter.ffmpeg.TestMedia;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void fromFfmpegGivesTheGettersWhatMainActivityReads() throws Exception {
        File file = TestMedia.video(tmp.getRoot(), "clip.mp4");
        // probeMedia fills the MediaInfo made from the path; the test compares both the parsed
        // fields and that object's raw bitrate strings.
        MediaInfo info = FfmpegManager.getInstance(context).probeMedia(new MediaInfo(file.getPath()));

        Video video = Video.fromFfmpeg(context, info);

        assertEquals(file.getPath(), video.getPath());
        assertEquals("clip", video.getTitle());
        assertEquals("mp4", video.getExtension());
        assertEquals(file.length(), video.getFileSize());
        assertEquals(3000, video.getDuration());
        assertEquals("mpeg4", video.getVideoCodec());
        assertTrue(video.getVideoBitrate().matches("\\d+ kb/s"));
        // The bitrate strings pass through from MediaInfo unchanged.
        assertEquals(info.videoBitrate, video.getVideoBitrate());
        assertEquals("25 fps", video.getFps());
        assertEquals("44100 hz", video.getSampleRate());
        assertEquals("mono", video.getChannels());
        assertTrue(video.getAudioBitrate().matches("\\d+ kb/s"));
        assertEquals(info.audioBitrate, video.getAudioBitrate());
        assertTrue(video.getHasAudio());
        assertEquals("320x240", video.getResolution());
        assertEquals(0, video.getRotation());
        // With rotation 0 the width stays first, and a width above the height reads as landscape.
        assertEquals(Video.Orientation.LANDSCAPE, video.getOrientation());
    }

    @Test
    public void rotationOf90SwapsTheResolution() {
        // as the parser fills it from a "rotate : 90" line (Debian's ffmpeg 5.1 prints no such line)
        MediaInfo info = new MediaInfo("/sdcard/portrait.mp4");
        // Only the resolution and rotation are set; every other MediaInfo field keeps its default.
        info.resolution = "1920x1080";
        info.rotation = "90";

        Video video = Video.fromFfmpeg(context, info);

        assertEquals(90, video.getRotation());
        // Rotation 90 swaps width and height, so 1920x1080 becomes 1080x1920, which is taller than
        // wide and so portrait.
        assertEquals("1080x1920", video.getResolution());
        assertEquals(Video.Orientation.PORTRAIT, video.getOrientation());
        assertEquals("90°", MediaConfigHelper.formatRotation(context, video.getRotation()));
    }
}
