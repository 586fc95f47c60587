package com.galvolix.videoplayer.media;

public final class MediaTypes {

  /** Returns whether the specified {@code mimeType} is a video type. */
  public static boolean isVideoType(String mimeType) {
    // Null or slash-less input gives "", so this returns false rather than throwing.
    return (getTopLevelType(mimeType).equals("video"));
  }

  /** Extracts the top-level type from {@code mimeType}. */
  private static String getTopLevelType(String mimeType) {
    if (mimeType == null) return "";

    // "video/mp4" gives "video".
    int indexOfSlash = mimeType.indexOf('/');
    if (indexOfSlash == -1) return "";

    return mimeType.substring(0, indexOfSlash);
  }
}
