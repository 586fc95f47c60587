/*
 * Maps a file name's extension to a MIME type through Android's MimeTypeMap, returning "" when the
 * name has no dot.
 */
package com.galvolix.videoplayer.media;

import android.webkit.MimeTypeMap;

import java.io.File;

/** Static utilities for mime types represented as strings. */
public final class MimeTypes {

  public static String getMimeType(File file) {
    String extension = getExtension(file.getName());

    if (extension.length() > 0)
      return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase().substring(1));

    return "";
  }

  public static String getExtension(String filename) {
    if (filename == null) return "";

    // lastIndexOf picks the final part, e.g. "a.tar.gz" gives ".gz".
    int dotPosition = filename.lastIndexOf(".");
    return dotPosition >= 0 ? filename.substring(dotPosition) : "";
  }
}
