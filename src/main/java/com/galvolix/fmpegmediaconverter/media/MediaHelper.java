/*
 * Wraps an FFmpeg command runner with common media tasks: running one command with failures
 * reported as exit code 1, grabbing a video thumbnail, and probing files for media info.
 * Thumbnails come from MediaMetadataRetriever first and fall back to an FFmpeg single-frame
 * extraction into a temporary JPEG. File probing runs on a background thread behind a
 * non-cancelable progress dialog and posts the outcome to a callback on the main thread.
 */
package com.galvolix.fmpegmediaconverter.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.galvolix.fmpegmediaconverter.R;
import com.galvolix.fmpegmediaconverter.ffmpeg.Command;
import com.galvolix.fmpegmediaconverter.ffmpeg.FfmpegManager;
import com.galvolix.fmpegmediaconverter.ffmpeg.MediaInfo;
import com.galvolix.fmpegmediaconverter.ffmpeg.ShellObserver;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MediaHelper {


    /**
     * FfmpegManager本质上就是个FFmpeg命令运行器，而这个类的作用是，通过执行命令形式，封装了一些常用的方法
     */


    /**
     * 执行单条FFmpeg命令，比如convert、remix等
     * <p>
     * 运行出错时，会通过observer回调退出码1，并返回1
     */
    public static int executeCommand(Context context, Command command, ShellObserver observer) {
        if (context == null) {
            throw new IllegalArgumentException("context should not be null");
        }

        int resultCode = 1;

        try {
            resultCode = FfmpegManager.getInstance(context).run(command, observer);
        } catch (Throwable e) {
            if (observer != null) {
                observer.onExit(1);
            }
        }
        return resultCode;
    }

    private static Bitmap captureVideoFrame(Context context, final String videoPath, long timeInMs) {

        if (context == null) {
            throw new IllegalArgumentException("context = null");
        }

        Bitmap bm = null;

        // The frame is written to a fixed file in the app's private files directory and removed
        // again after decoding.
        File tmpImg = new File(context.getFilesDir(), "vidthumb.jpg");
        String imagePath = tmpImg.getPath();
        // A zero or negative time falls back to one second; createThumbnail passing timeUs -1
        // gives -1 / 1000 = 0 in integer division, so the frame is taken at 1000 ms.
        long time = timeInMs <= 0 ? 1000 : timeInMs;


        Command.Builder builder = new Command.Builder();
        // -y lets FFmpeg overwrite a leftover image from an earlier call without prompting.
        builder.addOption("-y");
        // "-ss" placed before "-i" seeks the input. For example, 1000 ms is passed as
        // "00:00:01.000".
        builder.addOptionWithValue("-ss", FileHelper.formatTime("HH:mm:ss.SSS", time));
        builder.addOptionWithValue("-i", videoPath);
        // -vsync 0 passes frames through unchanged and -frames:v 1 stops after a single frame, so
        // exactly one image is written.
        builder.addOptionWithValue("-vsync", "0");
        builder.addOptionWithValue("-frames:v", "1");
        builder.addOptionWithValue("-strict", "experimental");
        builder.addArgument(imagePath);

        // Success is judged by the decoded file alone: if FFmpeg wrote nothing, decodeFile returns
        // null and so does this method.
        executeCommand(context, builder.build(), new ShellObserver());

        try {
            bm = BitmapFactory.decodeFile(imagePath);
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            tmpImg = new File(imagePath);
            tmpImg.delete();
        }

        return bm;
    }

    /**
     * Create a video thumbnail for a video. May return null if the video is
     * corrupt or the format is not supported.
     *
     * @param context   the context
     * @param videoPath the video file path
     * @param timeUs    the time in microseconds to extract the thumbnail. Set -1 for
     *                  default
     * @param width     the width to scale to
     * @param height    the height to scale to
     * @return the thumbnail bitmap
     */
    public static Bitmap createThumbnail(Context context, final String videoPath, long timeUs, int width, int height)
            throws IOException {

        if (TextUtils.isEmpty(videoPath)) {
            return null;
        }

        // A negative timeUs lets the retriever pick a representative frame of its own choosing.
        Bitmap videoFrame = retrieveFrame(videoPath, timeUs);

        if (videoFrame == null) {
            videoFrame = captureVideoFrame(context, videoPath, timeUs / 1000);
        }

        // extractThumbnail centre-crops and scales to width by height, and returns null when both
        // frame sources failed.
        return ThumbnailUtils.extractThumbnail(videoFrame, width, height);
    }

    private static Bitmap retrieveFrame(final String videoPath, long timeUs) throws IOException {

        Bitmap videoFrame = null;
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();

        try {
            // Unreadable or unsupported files surface here as runtime exceptions, which are
            // swallowed so the method returns null and the caller tries FFmpeg instead.
            metadataRetriever.setDataSource(videoPath);
            videoFrame = metadataRetriever.getFrameAtTime(timeUs);
        } catch (IllegalArgumentException ex) {
            // Assume this is a corrupt video file
        } catch (RuntimeException ex) {
            // Assume this is a corrupt video file.
        } finally {
            try {
                // The retriever holds native resources, so it is released on every path.
                metadataRetriever.release();
            } catch (RuntimeException ex) {
                // Ignore failures while cleaning up.
            }
        }
        return videoFrame;
    }

    public static void getFileInfo(final Activity activity, final FileInfoCallback callback, final String... files) {

        if (activity == null) {
            throw new IllegalArgumentException("activity should not be null");
        }

        if (files == null || files.length == 0) {
            throw new IllegalArgumentException("paths should not be null or empty");
        }

        // The handler targets the main looper so callbacks run on the UI thread even though
        // probing runs on a worker thread.
        final Handler handler = new Handler(Looper.getMainLooper());

        // Show indeterminate process dialog
        final ProgressDialog progressDialog = new ProgressDialog(activity);

        String msg;
        if (files.length == 1) {
            msg = activity.getString(R.string.fmc_getting_file_info);
        } else {
            msg = activity.getString(R.string.fmc_getting_files_info);
        }
        progressDialog.setMessage(msg);

        progressDialog.setCancelable(false);
        progressDialog.setTitle(null);

        // Nothing is shown for an activity that is already finishing.
        if (!activity.isFinishing() && !progressDialog.isShowing()) {
            progressDialog.show();
        }

        final int taskCount = files.length;
        final List<MediaInfo> results = new ArrayList<>();

        new Thread(new Runnable() {
            public void run() {

                try {
                    FfmpegManager ffmpegManager = FfmpegManager.getInstance(activity);
                    for (int i = 0; i < taskCount; i++) {
                        final MediaInfo mediaInfo = new MediaInfo(files[i]);
                        ffmpegManager.probeMedia(mediaInfo);

                        // A file is kept only when probing finds a video or audio stream and a
                        // positive duration; others are dropped silently, so the result can be
                        // shorter than files.
                        if (mediaInfo.hasVideo() || mediaInfo.hasAudio()) {

                            // media file content, keep it
                            if (mediaInfo.duration > 0) {
                                results.add(mediaInfo);
                            }
                        }
                    }

                    // no usable media: hand back a single empty entry
                    if (results.isEmpty()) {
                        // This makes onSuccess always receive at least one element, even when
                        // every file was dropped; onFailure is reserved for a thrown error.
                        results.add(new MediaInfo(""));
                    }

                    // post callback in UI thread
                    handler.post(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                // The post happens after the loop, so results is complete by the
                                // time it is read here.
                                callback.onSuccess(results.toArray(new MediaInfo[results.size()]));
                            }
                        }
                    });

                } catch (final Throwable e) {
                    handler.post(new Runnable() {
                        public void run() {
                            if (callback != null) {
                                callback.onFailure();
                            }
                        }
                    });
                } finally {
                    // Runs after success or failure alike, so the dialog does not stay up once
                    // probing ends.
                    if (!activity.isFinishing()) {
                        progressDialog.dismiss();
                    }
                }
            }
        }).start();
    }

    public interface FileInfoCallback {

        void onSuccess(MediaInfo... info);

        void onFailure();
    }
}
