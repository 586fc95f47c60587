/*
 * Static logging helpers that write info and error lines to Android's log only while enabled is
 * true. They substitute the class name for a null tag and an empty string for a null message.
 */
package com.galvolix.fmpegmediaconverter.util;

import android.util.Log;

public class Logger {

    private static final String tag = Logger.class.getSimpleName();
    /**
     * Starts false, so both methods print nothing until it is set true.
     */
    private static boolean enabled = false;

    public static void info(String tagName, String message) {
        if (enabled) {
            Log.i(tagName == null ? tag : tagName, message == null ? "" : message);
        }
    }

    public static void error(String tagName, String message) {
        if (enabled) {
            Log.e(tagName == null ? tag : tagName, message == null ? "" : message);
        }
    }
}
