// Stand-in for the analytics service behind app.analytics.Analytics, which is not served here.
// A screen hit is only written to the log.
package app.analytics;

import android.util.Log;

public class Analytics {

    public static void trackScreen(String screenName) {
        Log.d("Analytics", "screen " + screenName);
    }
}
