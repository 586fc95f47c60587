/*
 * Static media helpers. One formats milliseconds as a clock string, one opens a URL through an
 * ACTION_VIEW intent, and one looks up a file's title in the MediaStore. The title lookup falls
 * back to the file's base name whenever no title is found, and Video.fromFfmpeg uses it to name
 * videos.
 */
package com.telbelix.feshordesazihajm.util;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.media.file.util.MediaFileUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class MediaUtil {

  // Formats a millisecond value as a duration: the clock is read in UTC, so no zone offset enters.
  public static String formatTime(String pattern, long timeMs) {
    // A new formatter is made on each call, because SimpleDateFormat is not thread-safe to share.
    // formatTime("HH:mm:ss", 3725000) gives "01:02:05".
    SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ENGLISH);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(timeMs);
  }

  public static void openUrl(Context context, String url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // The new-document or new-task flag lets this start an activity from a context that is not
      // an Activity. Any failure, such as no app to handle the URL, is printed and ignored.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
      } else {
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      }
      context.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * An empty path gives "", a null context gives the path itself, and otherwise the result is the
   * MediaStore title or the base name.
   */
  public static String queryTitle(Context context, String path) {
    if (TextUtils.isEmpty(path)) {
      return "";
    }
    if (context == null) {
      return path;
    }
    String[] projection = new String[]{"title"};
    // Each case sets the same single "title" column, so the media type does not change the query.
    switch (MediaFileUtils.isMediaFile(path) ? MediaFileUtils.getMediaType(path) : 0) {
      case 1:
        projection = new String[]{"title"};
        break;
      case 2:
        projection = new String[]{"title"};
        break;
      case 3:
        projection = new String[]{"title"};
        break;
    }
    Uri contentUri = MediaFileUtils.getMediaContentUri(path);
    if (contentUri == null) {
      return MediaFileUtils.getBaseName(path);
    }
    String title = null;
    Cursor cursor = null;
    try {
      // Rows are matched on the _data column equal to the full path, and only the first row's
      // title is read.
      cursor = context.getContentResolver().query(contentUri, projection, "_data=?", new String[]{path}, null);
      if (cursor != null && cursor.moveToFirst()) {
        title = cursor.getString(0);
      }
      if (cursor != null) {
        cursor.close();
      }
    } catch (Exception e) {
      if (cursor != null) {
        cursor.close();
      }
    } catch (Throwable th) {
      if (cursor != null) {
        cursor.close();
      }
      throw th;
    }
    if (!TextUtils.isEmpty(title)) {
      return title;
    }
    return MediaFileUtils.getBaseName(path);
  }
}
