/*
 * Static helpers used across modules. The media type comes from the mime type that MimeTypes gives
 * for the file, and that type picks a MediaStore content Uri. Names are derived from paths,
 * content Uris are resolved to paths through the data column, and byte counts and ms durations are
 * formatted as text. Null paths propagate as null, or as type 0.
 */
package com.media.file.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.galvolix.videoplayer.media.MimeTypes;

import java.io.File;
import java.util.Locale;

/**
 * File and media helpers shared by every module: media type codes (0 other, 1 image, 2 audio,
 * 3 video), names, mime types, content Uris, readable sizes and durations.
 */
public class MediaFileUtils {

    public static boolean isMediaFile(String path) {
        return getMediaType(path) != 0;
    }

    public static int getMediaType(String path) {
        // A null path gives a null mime type and so type 0.
        String mimeType = getMimeType(path);
        if (mimeType == null) {
            return 0;
        } else if (mimeType.startsWith("video/")) {
            return 3;
        } else if (mimeType.startsWith("audio/")) {
            return 2;
        } else if (mimeType.startsWith("image/")) {
            return 1;
        }
        return 0;
    }

    public static String getMimeType(String path) {
        return path == null ? null : MimeTypes.getMimeType(new File(path));
    }

    /**
     * Type 0 gives null, so callers must handle files that are not media.
     */
    public static Uri getMediaContentUri(String path) {
        switch (getMediaType(path)) {
            case 1:
                return MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            case 2:
                return MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            case 3:
                return MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            default:
                return null;
        }
    }

    /** The extension with its leading dot (".mp4"), or "" when there is none. */
    public static String getExtension(String path) {
        return MimeTypes.getExtension(getFileName(path));
    }

    public static String getFileName(String path) {
        return path == null ? null : new File(path).getName();
    }

    public static String getBaseName(String path) {
        String name = getFileName(path);
        if (name == null) {
            return null;
        }
        // Example: "clip.mp4" minus the 4 characters of ".mp4" gives "clip"; a name without
        // extension stays whole.
        return name.substring(0, name.length() - getExtension(name).length());
    }

    /** A filesystem path for a file, content or scheme-less Uri, or null. */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        // A Uri without a scheme is treated as a plain path.
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // try-with-resources closes the cursor on every path, including the early return.
            try (Cursor cursor = context.getContentResolver().query(
                    uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception ignored) {
                // No readable data column: no path.
            }
        }
        return null;
    }

    public static Intent createGetContentIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Any type, limited to content that can be opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        return intent;
    }

    /** A readable size such as "12.3 MB". */
    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String units = "KMGTPE";
        // The unit is the integer log base 1024, e.g. 5000 bytes gives 1, so 5000 / 1024 = 4.88
        // prints "4.9 KB"; 1536000 gives unit 2 and "1.5 MB".
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), units.charAt(unit - 1));
    }

    /** A duration as m:ss, or h:mm:ss from an hour on. */
    public static String formatDuration(long millis) {
        long seconds = millis / 1000;
        if (seconds >= 3600) {
            // Example: 3725000 ms is 3725 s, printed as "1:02:05".
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        // Partial seconds are dropped, e.g. 65999 ms prints "1:05".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
