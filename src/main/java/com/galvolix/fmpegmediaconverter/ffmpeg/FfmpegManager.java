/*
 * Installs an ffmpeg executable into the app's private storage and runs it as a child process.
 * getInstance creates or replaces a shared instance whose constructor calls initialize. initialize
 * uses resolveBinaryPath to compare the SHA-1 of the path stored in SharedPreferences with the
 * value expected for the detected ABI, and on a mismatch it reinstalls through installBinary and
 * extractBinary. run adds "./ffmpeg" and "-y" to a Command's arguments, makes the binary
 * executable and starts it in the binary's directory, sending its stderr lines to a ShellObserver.
 * Cancellation everywhere is the calling thread's interrupt flag.
 */
package com.galvolix.fmpegmediaconverter.ffmpeg;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.galvolix.fmpegmediaconverter.util.Logger;
import com.galvolix.fmpegmediaconverter.ffmpeg.archextractor.NativeLoader;
import com.galvolix.fmpegmediaconverter.media.FileHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Installs the bundled ffmpeg binary and runs commands with it.
 */
public class FfmpegManager {

    /**
     * Order matters here. detectAbi returns the first entry that is a prefix of the reported ABI,
     * so "armeabi-v7a-neon" must come before "armeabi-v7a" or a NEON device would match the plain
     * entry. Each name is also the archive entry that extractBinary keeps.
     */
    private static final List<String> SUPPORTED_ABIS = Arrays.asList(
                "armeabi-v7a-neon",
                "armeabi-v7a",
                "x86");
    /**
     * getInstance replaces this instance whenever its binary path is empty or the file no longer
     * exists, so a failed or cancelled install is retried on the next call.
     */
    private static FfmpegManager instance;

    /**
     * Set by initialize. It can be null or empty after a cancelled or failed install.
     */
    private String binaryPath;

    private int attempts = 1;


    private  FfmpegManager(Context context){
        initialize(context);
    }

    /**
     * The binary's parent directory becomes the working directory, so "./ffmpeg" from run resolves
     * to the installed file named ffmpeg. binaryPath must be non-null here, because new File(null)
     * throws NullPointerException.
     */
    private int runShell(List<String> commandChain, ShellObserver callback) throws IOException {
        return runShellIn(commandChain, callback, new File(this.binaryPath).getParentFile());
    }

    private int runShellIn(List<String> commandChain, ShellObserver callback, File shellDirectory) throws IOException {

        makeExecutable();

        return execute(commandChain, callback, shellDirectory);
    }

    public static FfmpegManager getInstance(Context context) {
        if (instance == null
                || TextUtils.isEmpty(instance.getBinaryPath()) || !(new File(instance.getBinaryPath()).exists()))
            instance = new FfmpegManager(context);

        return instance;
    }

    /**
     * Unpacks the asset "lcodecs.so" into getDir("FmpegMgr")/bin and keeps only the entry named
     * like the ABI, renamed to executable. For example, with abi "x86" and entries armeabi-v7a,
     * armeabi-v7a-neon and x86, the x86 entry becomes bin/ffmpeg and the other two are deleted. It
     * returns null on cancellation or on any failure.
     */
    private File extractBinary(final Context ctx, String abi, String executable) {

        if (isCancelled()) return null;

        // A null or unsupported ABI falls back to "armeabi-v7a", so some archive entry is always
        // targeted.
        abi = (abi == null || !SUPPORTED_ABIS.contains(abi.trim().toLowerCase())) ?
                "armeabi-v7a" : abi;

        Logger.info("Extract:ExtractArchive:", "Start...");

        final File mainDir = ctx.getDir("FmpegMgr", Context.MODE_PRIVATE);
        File outDir = new File(mainDir, "bin");
        // remove what is left of an earlier extraction
        FileHelper.deleteFile(outDir.getPath());

        int result;
        try {

            if (isCancelled()) return null;

            outDir.mkdirs();
            result = NativeLoader.extractFromAssets(ctx.getAssets(), "lcodecs.so", outDir.getAbsolutePath());
        }
        catch (Throwable t) {
            // Any exception is mapped to code 2, so it goes through the same cleanup branch as a
            // reported failure.
            result = 2;
            FileHelper.deleteFile(outDir.getPath());

            Logger.info("Extract:ExtractArchive:", "Failed: " + t.getMessage());
        }

        if (isCancelled()) return null;


        Logger.info("Extractt:IsInterrupted", "" + isCancelled());

        Logger.info("Extract:ExtractArchive:", "Done with code: " + result);
        // 0 and 1 mean the archive was extracted
        switch(result) {
            case 0:
            case 1: {
                String binaryPath = new File(outDir, executable).getAbsolutePath();
                boolean renamed = false;
                // Each entry whose name differs from the ABI (ignoring case) is deleted, so bin
                // ends up holding only the renamed executable. If no entry matches, renamed stays
                // false.
                for (File extractedArch : outDir.listFiles()) {
                        if (abi.equalsIgnoreCase(extractedArch.getName())) {
                            Logger.info("Extract:Target", abi + ", " + extractedArch.getName());
                            renamed = extractedArch.renameTo(new File(binaryPath));
                            Logger.info("Extract:Target:Rename", "" + renamed);
                        } else {
                            Logger.info("Extract:", abi + ", " + extractedArch.getName());
                            FileHelper.deleteFile(extractedArch.getPath());
                        }
                }

                for (File extractedArch : outDir.listFiles())
                    Logger.info("ExtractFileAfter::", extractedArch.getName());

                for (File extractedArch : mainDir.listFiles())
                    Logger.info("MainDirExtractFileAfter::", extractedArch.getName());

                if (isCancelled()) return null;

                // On a failed rename the whole bin directory is removed, so the next attempt
                // starts from an empty directory. Codes 2 and 8 clear it too; any other code
                // leaves it and returns null.
                if (renamed) {
                    Logger.info("ExtractNative::", "finished...");
                    return new File(binaryPath);
                } else {
                    FileHelper.deleteFile(outDir.getPath());

                    Logger.info("ExtractNative::", "failed...");
                }

            } break;
            case 2: {

                FileHelper.deleteFile(outDir.getPath());

            } break;
            case 8: {

                FileHelper.deleteFile(outDir.getPath());

            } break;
        }

        return null;
    }

    /**
     * Makes up to five extraction passes with 200 ms pauses and returns the canonical path of the
     * first binary whose SHA-1 matches. The local attempts hides the field of the same name.
     * Trace: passes run with attempts 0 to 4, and the pass with attempts 4 is the last one. After
     * five failed passes attempts reaches 5 and the method returns null. It also returns null as
     * soon as the thread is interrupted.
     */
    private String installBinary(Context context, String target) {

        int attempts = 0;
        while (!isCancelled()) {
            try {

                Logger.info("Extract:CpuTarget::", detectAbi());

                final String abi = detectAbi();

                File binary = extractBinary(context, abi, target);

                if (isCancelled()) return null;

                if (binary != null) {

                    if (isCancelled()) return null;

                    // chmod is awaited before hashing so the file is complete and executable; the
                    // hash covers only the file contents.
                    Process process = Runtime.getRuntime().exec("chmod 777 " + binary.getAbsolutePath());
                    process.waitFor();

                    if (isCancelled()) return null;

                    // computeSha1 returns null on a read error, and equalsIgnoreCase(null) is
                    // false, so an unreadable file counts as a mismatch.
                    String actualChecksum = computeSha1(binary.getCanonicalPath());

                    // on the last attempt the binary is accepted even if the checksum differs
                    boolean lastAttempt = (attempts + 1) >= 5;

                    String expectedChecksum = getExpectedChecksum(abi);

                    if (isCancelled()) return null;

                    Logger.info("CompareNative::", expectedChecksum + ", " + actualChecksum);
                    if (expectedChecksum.equalsIgnoreCase(actualChecksum) || lastAttempt) {
                        return binary.getCanonicalPath();
                    }
                }

            } catch (Throwable t) {
                Logger.error("FmpegMgr", "installBinary failed: " + t.getLocalizedMessage());
            }

            if (isCancelled()) return null;

            try { Thread.sleep(200); } catch (InterruptedException e) {
                // The interrupt is the cancel request, so it is kept for the check below.
                Thread.currentThread().interrupt();
            }

            if (isCancelled()) return null;

            attempts++;

            if (attempts >= 5)
                return null;
        }

        return null;
    }

    /**
     * Maps an ABI to the expected lowercase hex SHA-1. x86 and armeabi-v7a-neon have their own
     * values; any other input, including null and empty, gets the armeabi-v7a value. Callers
     * compare with equalsIgnoreCase.
     */
    private static String getExpectedChecksum(String abi) {
        String chcksum;
        abi = (abi == null ? "" : abi);
        switch (abi.toLowerCase().trim()) {
            case "x86": { chcksum = "55d2a19f9789d7eb6ed0a6b9daa27761a6c6c203"; } break;
            case "armeabi-v7a-neon": { chcksum = "ef672c1c0f879212c0e65cdf2edf7b1ec7c60d79"; } break;
            default: {
                chcksum = "3586927042b7156a303d4858a60ec12927b2c77f";//armeabi-v7a
            } break;
        }
        return chcksum;
    }

    /**
     * Reads one process stream line by line on its own thread and passes each line to the
     * observer. A read error ends the thread without a report.
     */
    private class OutputReader extends Thread {

        InputStream stream;
        String tag;
        ShellObserver observer;

        OutputReader(InputStream stream, String tag, ShellObserver observer) {
            this.stream = stream;
            this.tag = tag;
            this.observer = observer;
        }

        public void run() {
            try {
                InputStreamReader reader = new InputStreamReader(this.stream);
                BufferedReader buffered = new BufferedReader(reader);

                String nextLine;
                while ((nextLine = buffered.readLine()) != null) {
                    if (observer != null)
                        observer.onOutput(nextLine);
                }

            } catch (Throwable e) {}
        }
    }

    /**
     * Arguments pass through String.format("%s"), which turns a null element into the text "null".
     * For example, addOptionWithValue("-i", null) runs with "-i" "null". The observer receives, in
     * order: the joined command line, onStart, each stderr line, then onExit.
     */
    private int execute(List<String> commandChain, ShellObserver callback, File shellDirectory) throws IOException {

        if (commandChain == null || commandChain.isEmpty())
            throw new IllegalArgumentException("cmds list is empty");

        String[] command = new String[commandChain.size()];
        StringBuilder msg = new StringBuilder();
        for (int i = 0; i < command.length; i++) {
            command[i] = String.format(Locale.US, "%s", commandChain.get(i));
            msg.append(command[i]).append(' ');
        }

        ProcessBuilder builder = new ProcessBuilder(command);
        // The dynamic loader searches LD_LIBRARY_PATH, so shared libraries placed next to the
        // binary can be found.
        builder.environment().put("LD_LIBRARY_PATH", shellDirectory.getPath());
        builder.directory(shellDirectory);

        // This first onOutput carries the space-joined command line with a trailing space, so
        // observers see it before any process output.
        if (callback != null) callback.onOutput(msg.toString());

        Process process = builder.start();
        if (callback != null) callback.onStart(process);

        // Only stderr is drained, and that is where ffmpeg writes its log and stream info.
        Thread errorReader = new OutputReader(process.getErrorStream(), "ERROR", callback);
        errorReader.start();


        // If the wait is interrupted, the process is stopped and the run reports 1 to onExit and
        // to the caller.
        int exitCode = 1;
        try {
            Logger.info("Shell::", "Wait for Process");
            exitCode = process.waitFor();
            Logger.info("Shell::", "Process finished");
        } catch (InterruptedException e) {
            try { errorReader.interrupt(); } catch (Throwable t1) {}
            process.destroy();
            Logger.info("Shell::", "Processed Interrupted: " + e.getMessage());
        }

        try {
            long timeStart = System.currentTimeMillis();
            Logger.info("Shell::", "Wait for shellObserver: " + timeStart);
            // Waits for the reader to reach the end of the log, so every line reaches the
            // observer before onExit.
            errorReader.join();
            Logger.info("Shell::", "shellObserver is Dead: "+ System.currentTimeMillis() + ":" + (timeStart + 200));
        } catch (InterruptedException e) {
            Logger.info("Shell::", "Failed Wait for shellObserver");
        }

        Logger.info("Shell::", "Result code: " + exitCode);

        if (callback != null) callback.onExit(exitCode);


        return exitCode;
    }

    /**
     * Tries NativeLoader's report by prefix, then Build.CPU_ABI, then os.arch, and otherwise
     * returns armeabi-v7a. Example: CPU_ABI "x86_64" contains "x86", giving "x86". CPU_ABI
     * "arm64-v8a" is neither armeabi nor x86, so os.arch is checked; "aarch64" has no "686", so
     * the default is returned. Any CPU_ABI containing "armeabi" goes straight to the default.
     */
    private static String detectAbi(){

        // 1. Detect abi through NativeLoader
        String archDesc = NativeLoader.getCPUABI();
        archDesc = (archDesc == null ? "" : archDesc);
        for (String supported : SUPPORTED_ABIS)
            if (archDesc.trim().startsWith(supported.trim()))
                return supported;

        // 2. Detect abi by fallback to Build.CPU_ABI
        if (Build.CPU_ABI != null) {
            String abi = Build.CPU_ABI.toLowerCase();
            if (!abi.contains("armeabi")) {
                if (abi.contains("x86")) {
                    return "x86";
                } else {
                    // 3. Detect x86 by fallback to os.arch, e.g:
                    // os.arch: i686

                    String osArch = System.getProperty("os.arch");
                    if (osArch != null) {
                        if (osArch.contains("686")) {
                            return "x86";
                        }
                    }
                }
            }

        }

        // 4. Default
        return "armeabi-v7a";
    }

    /**
     * Changes the Command's argument list in place, so the list must be modifiable (the Builder
     * supplies an ArrayList). ["-i","a.mp4","b.mp3"] becomes
     * ["./ffmpeg","-y","-i","a.mp4","b.mp3"]. Running the same Command again finds both entries
     * and adds nothing. "-y" makes ffmpeg overwrite existing outputs without asking.
     */
    public int run(Command command, ShellObserver shellObserver) throws IOException {

        if (command == null) throw new IllegalArgumentException("command is null");
        List<String> commandChain = command.getArgs();
        if (commandChain == null || commandChain.isEmpty()) throw new IllegalArgumentException("commandChain is null");

        if (!"./ffmpeg".equals(commandChain.get(0)))
            commandChain.add(0, "./ffmpeg");

        if (!commandChain.contains("-y"))
            commandChain.add(1, "-y");

        return runShell(commandChain, shellObserver);
    }

    /**
     * Runs ffmpeg on the clip's file and fills the clip info from its output.
     * @param mediaInfo the clip to probe
     * @return the same clip info
     */
    public MediaInfo probeMedia(MediaInfo mediaInfo) throws IOException {

        // The command has only an input. The exit code from run is ignored, and fields are filled
        // only from log lines, so a field whose line never appears keeps its previous value.
        Command.Builder builder = new Command.Builder();
        builder.addOptionWithValue("-i", new File(mediaInfo.path).getCanonicalPath());

        ShellInfoParser shellInfoParser = new ShellInfoParser(mediaInfo);
        run(builder.build(), shellInfoParser);


        return mediaInfo;

    }

    /**
     * Each line is lowercased and sent to exactly one of three branches (duration, video stream,
     * audio stream); rotation is checked on every line. A later matching line overwrites earlier
     * values, so with several video streams the last one wins.
     */
    private class ShellInfoParser extends ShellObserver
    {
        private MediaInfo info;
        private int exitCode;

        public ShellInfoParser(MediaInfo infoHolder) {
            this.info = infoHolder;
        }

        /**
         * Converts H:M:S to milliseconds. Example: "00:01:30.50" gives 0*3600 + 60*1 + 30.5 = 90.5
         * s, which is 90500. Null input, fewer than three parts or a non-numeric part gives -1.
         */
        private double parseDuration(String strDuration) {
            strDuration = (strDuration == null ? "" : strDuration);
            String[] durationArray = strDuration.split(":");
            double targetDuration = -1;
            if (durationArray.length >= 3) {
                try {
                    double mHours = Double.parseDouble(durationArray[0]) * 60 * 60;
                    double mMins = 60 * Double.parseDouble(durationArray[1]);
                    double mSec = Double.parseDouble(durationArray[2]);
                    targetDuration = (mHours + mMins + mSec) * 1000;//ms
                } catch (NumberFormatException e) {}
            } return targetDuration;
        }

        private String extractDuration(String line) {
            String targetDuration = null;

            line = line.toLowerCase().trim();
            if (!TextUtils.isEmpty(line) && line.contains("duration:")) {
                // The lookbehind leaves out "duration:" itself. Example: "duration: 00:01:30.50,
                // start: 0.000000" yields "00:01:30.50". "duration: n/a" yields "", which
                // parseDuration turns into -1.
                Pattern pattern = Pattern.compile("(?<=duration:)[ ]*[\\d:.]*", Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(line);
                if (matcher.find()) {
                    targetDuration = matcher.group(0).replace("duration:","").trim();
                }
            }

            return targetDuration;
        }

        /**
         * Example: "stream #0:1: audio: mp3, 44100 hz, stereo, fltp, 128 kb/s" gives "mp3,44100
         * hz,stereo,128 kb/s". A part that is not found appears as the text "null".
         */
        private String parseAudioInfo(String line) {

            String resolvedOutString = null;

            if (!TextUtils.isEmpty(line) && line.contains("audio:") && line.length() >= "audio:".length()) {
                line = line.trim();
                int audioStartIndex = line.indexOf("audio:") + "audio:".length();
                resolvedOutString = line.substring(audioStartIndex).trim();

                String codecType = resolvedOutString.split(",")[0].trim().split(" ")[0].trim();

                Pattern pattern = Pattern.compile("([ ]*[\\d.]*[ ]*)(hz)", Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(resolvedOutString);
                String hz = null;
                if (matcher.find()) {
                    hz = matcher.group(0).trim();
                }

                // Any channel layout whose text lacks "stereo" is reported as "mono".
                String channelType = (resolvedOutString.toLowerCase().contains("stereo")) ?
                        "stereo" : "mono";

                pattern = Pattern.compile("([ ]*[\\d.]*[ ]*)(kb\\/s)", Pattern.MULTILINE);
                matcher = pattern.matcher(resolvedOutString);
                String bitrate = null;
                if (matcher.find()) {
                    bitrate = matcher.group(0).toLowerCase().trim();
                }

                resolvedOutString = codecType + "," + hz + "," + channelType + "," + bitrate;
            }

            return resolvedOutString;
        }

        /**
         * Example: "stream #0:0: video: h264 (high), yuv420p, 1920x1080, 4000 kb/s, 29.97 fps"
         * gives "h264,1920x1080,4000 kb/s,29.97 fps". A part that is not found appears as the text
         * "null".
         */
        private String parseVideoInfo(String line) {

            String resolvedOutString = null;

            if (!TextUtils.isEmpty(line) && line.contains("video:") && line.length() >= "video:".length()) {
                int videoStartIndex = line.indexOf("video:") + "video:".length();
                resolvedOutString = line.substring(videoStartIndex).trim();
                String codecType = resolvedOutString.split(",")[0].trim().split(" ")[0].trim();

                // Each dimension must be at least two characters and start with a non-'0'
                // character, so "1920x1080" matches while text such as "0x1" does not.
                Pattern pattern = Pattern.compile("(\\b[^0]\\d+x[^0]\\d+\\b)", Pattern.MULTILINE);
                Matcher matcher = pattern.matcher(resolvedOutString);
                String resolution = null;
                if (matcher.find()) {
                    resolution = matcher.group(0).trim();
                }

                pattern = Pattern.compile("[ ]*[\\d.]*[ ]*(kb\\/s)", Pattern.MULTILINE);
                matcher = pattern.matcher(resolvedOutString);
                String bitrate = null;
                if (matcher.find()) {
                    bitrate = matcher.group(0).toLowerCase().trim();
                }

                pattern = Pattern.compile("([ ]*[\\d.]*[ ]*)(fps)", Pattern.MULTILINE);
                matcher = pattern.matcher(resolvedOutString);
                String fps = null;
                if (matcher.find()) {
                    fps = matcher.group(0).toLowerCase().trim();
                }

                resolvedOutString = codecType + "," + resolution + "," + bitrate + "," +fps;
            }

            return resolvedOutString;
        }

        @Override
        public void onStart(Process process) {
            super.onStart(process);
        }

        @Override
        public void onOutput(String output) {

            Logger.info("Shell::" + "ClipInfo::", output);

            output = (output == null ? "" : output);

            String outString = output.toLowerCase().trim();
            Pattern pattern;
            Matcher matcher;
            // Lines are lowercased first, so ffmpeg's "Duration:", "Video:" and "Audio:" all
            // match. A duration line is never checked for stream info.
            if (outString.contains("duration:")) {

                String outDuration = extractDuration(outString);

                info.durationText = outDuration;
                info.duration = (long) parseDuration(outDuration);

                Logger.info("Shell::VideoInfo::duration: ", outDuration + ", " + info.duration);
            }
            else if (outString.contains(": video:")) {
                String videoInfoOut = parseVideoInfo(outString);
                Logger.info("Shell::VideoInfo: ", videoInfoOut == null ? null: videoInfoOut);
                if (videoInfoOut != null) {
                    // None of the four parts can hold a comma (the codec is cut at the first
                    // comma), so the split gives back exactly four fields in order.
                    String[] videoInfoArray = videoInfoOut.split(",");
                    info.videoCodec = videoInfoArray[0];
                    info.resolution = videoInfoArray[1];
                    info.videoBitrate = videoInfoArray[2];
                    info.fps = videoInfoArray[3];
                }


            } else if (outString.contains(": audio:")) {
                String audioOut = parseAudioInfo(outString);
                Logger.info("Shell::AudioInfo: ", audioOut);
                if (audioOut != null) {
                    String[] audioInfoArray = audioOut.split(",");
                    info.audioCodec = audioInfoArray[0];
                    info.sampleRate = audioInfoArray[1];
                    info.channels = audioInfoArray[2];
                    info.audioBitrate = audioInfoArray[3];
                }
            }

            // Spaces are removed before splitting, so both "rotate : 90" and "rotate: -90" store
            // the text after the colon ("90", "-90").
            pattern = Pattern.compile("rotate[ ]*:[ ]*[\\d+-]*", Pattern.MULTILINE);
            matcher = pattern.matcher(outString);
            if (matcher.find()) {
                String[] rotateArray = matcher.group(0).replaceAll(" ", "").trim().split(":");
                if (rotateArray.length >= 2) {
                    this.info.rotation = rotateArray[1].trim();
                    Logger.info("Shell::VideoInfo::rotate: ", this.info.rotation);
                }
            }
        }

        public void onExit(int code) {
            exitCode = code;
        }
    }

    public String getBinaryPath() {
        return binaryPath;
    }

    /**
     * setExecutable(true, false) grants execute permission to all users, not just the owner. A
     * failure is ignored because execute runs chmod again before each command.
     */
    public void initialize(Context context) {
        binaryPath = resolveBinaryPath(context);
        try {
            if (!TextUtils.isEmpty(binaryPath))
                new File(binaryPath).setExecutable(true, false);
        }
        catch (Exception e) {
        }
    }

    /**
     * Reads the file in 1 KB chunks and returns a 40-character lowercase hex digest. It returns
     * null when the path is empty, the file is missing or reading fails.
     */
    private static String computeSha1(String path) {

        String sha1Computed = null;

        if (!TextUtils.isEmpty(path) && new File(path).exists())
        try {

            MessageDigest digest = MessageDigest.getInstance("SHA1");

            InputStream fis = new BufferedInputStream(new FileInputStream(path));
            byte[] buffer = new byte[1024];
            int n;
            while (-1 != (n = fis.read(buffer)))
                digest.update(buffer, 0, n);
            fis.close();

            Formatter formatter = new Formatter();
            for (byte b : digest.digest())
                formatter.format("%02x", b);
            sha1Computed = formatter.toString();
        }
        catch (Exception e) {
            Logger.info("Sha1CheckSum1::", "null");
        }

        return sha1Computed;
    }

    /**
     * Returns the path of an installed binary whose checksum matches the device ABI,
     * installing it again when it does not.
     */
    private String resolveBinaryPath(Context context) {

        // Preferences are named after the package. NATIVE_PATH holds the last installed binary
        // path.
        final SharedPreferences appPrefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = appPrefs.edit();

        // A file at getDir("bin")/ffmpeg is deleted. A stored path equal to it is dropped, which
        // forces an install under getDir("FmpegMgr")/bin.
        File ffmpeg_bin = new File(context.getDir("bin", Context.MODE_PRIVATE), "ffmpeg");
        if (ffmpeg_bin.exists())
            FileHelper.deleteFile(ffmpeg_bin.getPath());

        // With no stored path, computeSha1("") returns null, which never matches, so the first run
        // always installs.
        String ffmpegNativePath = appPrefs.getString("NATIVE_PATH", "");

        // Forget a stored path that points at the old bin/ffmpeg location
        if (!TextUtils.isEmpty(ffmpegNativePath)
                && ffmpeg_bin.getPath().equals(new File(ffmpegNativePath).getPath())) {

            prefsEditor.remove("NATIVE_PATH").commit();
            ffmpegNativePath = "";
        }


        // On cancellation it returns null before touching the stored path.
        if (isCancelled()) return null;

        String actualChecksum = computeSha1(ffmpegNativePath);
        String expectedChecksum = getExpectedChecksum(detectAbi());

        if (isCancelled()) return null;

        Logger.info("CompareNative1::", expectedChecksum + ", " + actualChecksum);
        // On a mismatch the old file is deleted and the install result is stored even when
        // installBinary returned null.
        if (!expectedChecksum.equalsIgnoreCase(actualChecksum)) {
            Logger.info("Extract::", "delete old file: " + ffmpegNativePath);
            FileHelper.deleteFile(ffmpegNativePath);
            ffmpegNativePath = installBinary(context, "ffmpeg");
            prefsEditor.putString("NATIVE_PATH", ffmpegNativePath);
            prefsEditor.commit();
        }

        return ffmpegNativePath;
    }

    /**
     * Runs before every command, so a binary whose mode was reset is still executable.
     */
    private void makeExecutable() throws IOException {
        Process chmod = Runtime.getRuntime().exec("chmod 777 " + this.binaryPath);
        // Waits for chmod, so the binary is executable before it is started.
        try {
            chmod.waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * isInterrupted reads the flag without clearing it, so every later check on the same thread
     * also sees the cancel.
     */
    private boolean isCancelled() {
        return Thread.currentThread().isInterrupted();
    }

}
