/*
 * Posts tasks to the main looper with the id as their token, to run as soon as the looper is free,
 * in posting order.
 */
package com.telbelix.boresh.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Hands the results of background jobs to the UI thread under an id, so the screen can drop the
 * ones still pending when it closes.
 */
public final class UiThreadExecutor {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private UiThreadExecutor() {
    }

    public static void runTask(String id, Runnable task) {
        // The id is the token removeCallbacksAndMessages matches.
        handler.postAtTime(task, id, SystemClock.uptimeMillis());
    }

    /**
     * Drops only tasks not yet run; the token is matched by reference.
     */
    public static void cancelAll(String id) {
        handler.removeCallbacksAndMessages(id);
    }
}
