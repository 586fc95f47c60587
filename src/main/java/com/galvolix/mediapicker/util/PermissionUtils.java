/*
 * Static helpers that check, explain and request runtime permissions for either an activity or a
 * platform Fragment, and judge the grant results that come back.
 */
package com.galvolix.mediapicker.util;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/** Runtime permission checks shared by the picker, the music player and the folder explorer. */
public class PermissionUtils {

    /**
     * An empty permission list passes the loop untouched and yields true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * One permission that needs a rationale is enough to return true.
     */
    public static boolean shouldShowRationale(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                return true;
            }
        }
        return false;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    /**
     * The result comes back to this fragment's own onRequestPermissionsResult, not to its
     * activity's. The platform Fragment method exists from API 23.
     */
    public static void requestPermissions(Fragment fragment, String[] permissions, int requestCode) {
        fragment.requestPermissions(permissions, requestCode);
    }

    /** True when every result is a grant (and there is at least one). */
    public static boolean verifyPermissions(int[] grantResults) {
        // The platform delivers empty results when a request is cancelled, so an empty array must
        // not count as granted.
        if (grantResults.length == 0) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
