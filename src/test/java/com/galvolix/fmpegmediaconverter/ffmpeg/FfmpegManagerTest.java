/*
 * Runs FfmpegManager against a real ffmpeg. One test checks the install that getInstance performs
 * when no instance exists. The others run commands and check what reaches a ShellObserver and what
 * run returns. A test that needs a fresh install clears the static instance field by reflection
 * first, because getInstance otherwise hands back the manager made earlier.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FfmpegManagerTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Records what run reports. exitCode starts at -100 so a test can tell whether onExit was ever
     * called, and the list is synchronized in case onOutput is called off the test thread.
     */
    static class Recorder extends ShellObserver {
        final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
        int exitCode = -100;
        @Override public void onOutput(String output) { lines.add(output); }
        @Override public void onExit(int code) { exitCode = code; }
    }

    @Test
    public void installsTheBinaryFromTheAssetAndRemembersIt() throws Exception {
        // Forces getInstance to build a new manager, and so to install again, instead of reusing
        // one from an earlier test.
        ReflectionHelpers.setStaticField(FfmpegManager.class, "instance", null);
        // leftovers of an older install, which the install deletes
        File oldBin = new File(context.getDir("bin", Context.MODE_PRIVATE), "ffmpeg");
        assertTrue(oldBin.createNewFile());
        File outDir = new File(context.getDir("FmpegMgr", Context.MODE_PRIVATE), "bin");
        assertTrue(new File(outDir, "stale/part").getParentFile().mkdirs());

        FfmpegManager manager = FfmpegManager.getInstance(context);

        File binary = new File(manager.getBinaryPath());
        // The manager gives a canonical path, so it is compared with the canonical form of
        // FmpegMgr/bin/ffmpeg.
        assertEquals(new File(outDir, "ffmpeg").getCanonicalPath(), binary.getPath());
        assertTrue(binary.canExecute());
        // The stale folder is gone, and ffmpeg is the only entry left in the install folder.
        assertEquals(Collections.singletonList("ffmpeg"), Arrays.asList(outDir.list()));
        assertFalse(oldBin.exists());
        assertEquals(binary.getPath(), context.getSharedPreferences(context.getPackageName(), 0)
                .getString("NATIVE_PATH", null));
        assertSame(manager, FfmpegManager.getInstance(context));
    }

    @Test
    public void runHandsEveryStderrLineAndTheExitCodeToTheObserver() throws Exception {
        File in = TestMedia.video(tmp.getRoot(), "in.mp4");
        File out = new File(tmp.getRoot(), "out.mp4");
        FfmpegManager manager = FfmpegManager.getInstance(context);

        Recorder ok = new Recorder();
        int code = manager.run(new Command.Builder().addOptionWithValue("-i", in.getPath())
                .addOptionWithValue("-t", "1").addArgument(out.getPath()).build(), ok);
        assertEquals(0, code);
        assertEquals(0, ok.exitCode);
        // The first line echoes the command as run from the binary's folder: -y comes before the
        // caller's arguments, and every argument is followed by a space.
        assertEquals("./ffmpeg -y -i " + in.getPath() + " -t 1 " + out.getPath() + " ", ok.lines.get(0));
        // Output #0 and muxing overhead are lines ffmpeg writes to stderr, so finding them shows
        // that its stderr reached onOutput.
        assertTrue(ok.lines.toString(), ok.lines.stream().anyMatch(l -> l.startsWith("Output #0")));
        assertTrue(ok.lines.stream().anyMatch(l -> l.contains("muxing overhead")));
        assertTrue(out.length() > 0);

        Recorder bad = new Recorder();
        code = manager.run(new Command.Builder().addOptionWithValue("-i", "missing.mp4")
                .addArgument(out.getPath()).build(), bad);
        // A missing input makes ffmpeg exit with a non-zero code, which is both returned and
        // passed to onExit.
        assertNotEquals(0, code);
        assertEquals(code, bad.exitCode);
        assertTrue(bad.lines.stream().anyMatch(l -> l.contains("missing.mp4: No such file or directory")));
    }

    @Test
    public void anInterruptedWaitStopsTheProcess() throws Exception {
        // A one-element array lets the anonymous observer hand the started process back to the
        // test.
        final Process[] started = new Process[1];
        Recorder interrupted = new Recorder() {
            @Override public void onStart(Process process) {
                started[0] = process;
                // the caller is interrupted while ffmpeg runs its minute-long input
                Thread.currentThread().interrupt();
            }
        };
        // -re reads the 60 s test source at its own frame rate, so ffmpeg stays busy, while -f
        // null - throws the output away.
        int code = FfmpegManager.getInstance(context).run(new Command.Builder().addOptionWithValue("-f", "lavfi")
                .addOption("-re").addOptionWithValue("-i", "testsrc=duration=60").addOptionWithValue("-f", "null")
                .addArgument("-").build(), interrupted);
        // An interrupted wait makes run return 1 and report 1 to onExit.
        assertEquals(1, code);
        assertEquals(1, interrupted.exitCode);
        try {
            assertTrue("ffmpeg still runs", started[0].waitFor(5, TimeUnit.SECONDS));
        } finally {
            // Kills the process even when the assertion fails, so no ffmpeg outlives the test.
            started[0].destroyForcibly();
        }
    }
}
