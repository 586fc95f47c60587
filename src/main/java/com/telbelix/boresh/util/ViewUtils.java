/*
 * Static helpers, never instantiated, that each apply one audio or window setting for a video
 * screen; each takes effect only while the given activity or view is showing.
 */
package com.telbelix.boresh.util;

import android.app.Activity;
import android.media.AudioManager;
import android.view.View;

/**
 * Settings a video screen needs.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    /**
     * The volume keys change the video's volume, not the ringer's.
     */
    public static void useMusicVolumeKeys(Activity activity) {
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * The screen stays on while the given view tree is shown.
     */
    public static void keepScreenOn(View root) {
        root.setKeepScreenOn(true);
    }
}
