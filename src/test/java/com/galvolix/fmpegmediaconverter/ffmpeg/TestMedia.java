/*
 * Creates media files for tests by running the ffmpeg on the host's PATH, and returns the output
 * file once ffmpeg exits with 0.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Makes test media with Debian's ffmpeg. */
public final class TestMedia {

    /** A 3 s, 320x240, 25 fps mpeg4 video with a mono 44100 Hz aac tone. */
    public static File video(File dir, String name) throws IOException, InterruptedException {
        // Two lavfi sources feed the video and the audio, and -shortest ends the file with the
        // shorter stream.
        return ffmpeg(new File(dir, name), "-f", "lavfi", "-i", "testsrc=duration=3:size=320x240:rate=25",
                "-f", "lavfi", "-i", "sine=duration=3", "-c:v", "mpeg4", "-c:a", "aac", "-shortest");
    }

    public static File ffmpeg(File out, String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        cmd.addAll(Arrays.asList(args));
        cmd.add(out.getPath());
        // inheritIO sends ffmpeg's messages, which -v error limits to errors, to the test's own
        // output; any non-zero exit throws with the full command.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IOException("ffmpeg failed: " + cmd);
        return out;
    }
}
