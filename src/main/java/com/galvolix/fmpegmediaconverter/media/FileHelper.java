/*
 * Helpers for handing media files to other apps and the system: building view and share intents
 * with content URIs from the app's FileProvider, formatting durations, deleting file trees, and
 * asking the media scanner to index a path. getFileUri is the shared step for both intents, and
 * MediaFileUtils supplies the type codes used when a MIME type has to be picked. Scanning goes
 * through a short-lived MediaScannerConnection client on Android 4.4 and later, and through a
 * broadcast before that.
 */
package com.galvolix.fmpegmediaconverter.media;

import android.content.Context;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.media.file.util.MediaFileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FileHelper {

    public static Intent createViewIntent(Context context, final String path) {
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri uri = getFileUri(new File(path), context);
        int type = MediaFileUtils.getMediaType(path);
        if (type == 3) {
            intent.setDataAndType(uri, "video/*");
        } else if (type == 2) {
            intent.setDataAndType(uri, "audio/*");
        } else if (type == 1) {
            intent.setDataAndType(uri, "image/*");
        } else {
            intent.setDataAndType(uri, "*/*");
        }

        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setDataAndType(uri, "*/*");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        // Added after setFlags, which replaces all flags, so the read grant on the content URI
        // survives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    public static Uri getFileUri(final File file, final Context context) {

        if (file == null) {
            return null;
        }

        // The authority must match the FileProvider declared in the manifest; getUriForFile throws
        // IllegalArgumentException when the file lies outside its configured paths.
        final String authority = context.getApplicationContext().getPackageName() + ".fileprovider";

        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * The clock is read in UTC, so the value shows as a duration with no zone offset.
     * For example, 83000 ms with "HH:mm:ss" gives "00:01:23".
     */
    public static String formatTime(final String pattern, final long timeMs) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern, Locale.ENGLISH);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(timeMs);
    }

    public static boolean isMediaFile(String path) {
        return MediaFileUtils.isMediaFile(path);
    }

    /**
     * Deletes a file, or a folder with everything in it. An empty path deletes nothing.
     */
    public static boolean deleteFile(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        File file = new File(path);
        // listFiles() returns null for a plain file or unreadable path, which ends the recursion.
        // Children are removed first because File.delete() cannot remove a non-empty folder. Their
        // results are ignored, so the return value only reflects the top path.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child.getPath());
            }
        }
        return file.delete();
    }

    public static void scanFile(Context context, String path) {

        if (TextUtils.isEmpty(path) || context == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            //for Android 4.4 and higher versions
            scanWithMediaScanner(context, new File(path));

        } else {
            //for Android prior version 4.4
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri uri = Uri.fromFile(new File(path));
            intent.setData(uri);
            context.sendBroadcast(intent);
        }
    }

    private static void scanWithMediaScanner(Context context, File file) {
        try {
            new MediaScanner(context, file, null);
        } catch (Throwable ignore) {
            // 忽略扫描时发生的异常
        }
    }

    public static Intent createShareIntent(Context context, final String path) {

        if (TextUtils.isEmpty(path)) {
            return null;
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        File file = new File(path);
        Uri uri = FileHelper.getFileUri(file, context);
        // For example, a path ending in clip.mp4 gives extension mp4 and MIME video/mp4; an
        // extension MimeTypeMap does not know leaves mime empty, and the media type code decides.
        String extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        String mime = MimeTypeMap.getSingleton().
                getMimeTypeFromExtension(extension);
        if (TextUtils.isEmpty(mime)) {
            int type = MediaFileUtils.getMediaType(path);
            if (type == 3) {
                mime = "video/*";
            } else if (type == 2) {
                mime = "audio/*";
            } else {
                mime = "*/*";
            }
        }

        shareIntent.setType(mime);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileHelper.getFileUri(new File(path), context));
        // setFlags comes before addFlags here so the read grant is not overwritten by the task
        // flag.
        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        } else {
            shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        return shareIntent;
    }

    private static final class MediaScanner implements
            MediaScannerConnection.MediaScannerConnectionClient {

        private String filePath;
        private String mimeType;
        private MediaScannerConnection connection;

        MediaScanner(Context context, File file, String mimeType) {

            filePath = file.getAbsolutePath();
            // connect() is asynchronous; the scan is only requested from onMediaScannerConnected,
            // and the connection is dropped once the scan completes.
            connection = new MediaScannerConnection(context, this);
            connection.connect();
        }

        @Override
        public void onMediaScannerConnected() {
            connection.scanFile(filePath, mimeType);
        }

        @Override
        public void onScanCompleted(String path, Uri uri) {
            connection.disconnect();
        }
    }
}
