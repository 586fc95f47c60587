/*
 * Builds CursorLoaders over the external video or audio MediaStore tables, with an optional title
 * filter and one of four fixed sort orders. The readers depend on the fixed column positions
 * below, and on sort indexes that match the picker's sort menu.
 */
package com.galvolix.mediapicker.query;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;

/**
 * Loaders of the device's videos and audio from the MediaStore. The adapters and fragments read
 * the columns by their index in these projections.
 */
public class MediaCursorLoader {
    /**
     * Readers use these positions directly, so reordering or inserting an entry shifts every later
     * index they read; new columns belong at the end.
     */
    private static final String[] VIDEO_PROJECTION = {
            MediaStore.Video.Media.TITLE,           // 0
            MediaStore.Video.Media.DISPLAY_NAME,    // 1
            MediaStore.Video.Media.MIME_TYPE,       // 2
            MediaStore.Video.Media.DATE_ADDED,      // 3
            MediaStore.Video.Media.DATA,            // 4
            MediaStore.Video.Media.DATE_MODIFIED,   // 5
            MediaStore.Video.Media.SIZE,            // 6
            MediaStore.Video.VideoColumns.DURATION, // 7
            MediaStore.Video.VideoColumns.RESOLUTION, // 8
            MediaStore.Video.Media._ID              // 9
    };

    /**
     * AudioAdapter reads 0 as the title, 1 as the path, 2 as the artist, 3 as the album id, 4 as
     * the duration in ms and 9 as the id used for selection.
     */
    private static final String[] AUDIO_PROJECTION = {
            MediaStore.Audio.Media.TITLE,           // 0
            MediaStore.Audio.Media.DATA,            // 1
            MediaStore.Audio.AudioColumns.ARTIST,   // 2
            MediaStore.Audio.AudioColumns.ALBUM_ID, // 3
            MediaStore.Audio.AudioColumns.DURATION, // 4
            MediaStore.Audio.Media.DISPLAY_NAME,    // 5
            MediaStore.Audio.Media.SIZE,            // 6
            MediaStore.Audio.Media.DATE_ADDED,      // 7
            MediaStore.Audio.AudioColumns.ALBUM,    // 8
            MediaStore.Audio.Media._ID              // 9
    };

    /**
     * ORDER BY for each entry of R.array.mpick_sort_options, in the same order.
     */
    private static final String[] SORT_ORDERS = {
            MediaStore.MediaColumns.DATE_ADDED + " DESC",
            MediaStore.MediaColumns.TITLE + " COLLATE NOCASE ASC",
            MediaStore.MediaColumns.TITLE + " COLLATE NOCASE DESC",
            MediaStore.MediaColumns.SIZE + " DESC"
    };

    /**
     * sortOrder is an index into SORT_ORDERS, not a column name.
     */
    public static Loader<Cursor> newVideoLoader(Context context, String filter, int sortOrder) {
        return newLoader(context, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, VIDEO_PROJECTION, filter, sortOrder);
    }

    public static Loader<Cursor> newAudioLoader(Context context, String filter, int sortOrder) {
        return newLoader(context, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, AUDIO_PROJECTION, filter, sortOrder);
    }

    /**
     * An empty or null filter loads every row; otherwise the titles that contain it.
     */
    private static Loader<Cursor> newLoader(Context context, Uri uri, String[] projection, String filter, int sortOrder) {
        String selection = null;
        String[] selectionArgs = null;
        // Example: filter "live" gives selection "title LIKE ?" with argument "%live%", which is
        // bound as a parameter rather than spliced into the SQL text.
        if (!TextUtils.isEmpty(filter)) {
            selection = MediaStore.MediaColumns.TITLE + " LIKE ?";
            selectionArgs = new String[]{"%" + filter + "%"};
        }
        // sortOrder is used as an array index, so it must be 0 to 3; for example, 1 sorts by title
        // from A to Z, ignoring case.
        return new CursorLoader(context, uri, projection, selection, selectionArgs, SORT_ORDERS[sortOrder]);
    }
}
