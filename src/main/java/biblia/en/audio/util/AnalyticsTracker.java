/*
 * Writes the app's init, event and screen records to the Android log through one shared instance.
 * startTracking only sets a flag, and each later event line reports that flag.
 */
package biblia.en.audio.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Records the app's events and screens. There is no analytics service here: they go to the log.
 */
public class AnalyticsTracker {

    public static final AnalyticsTracker INSTANCE = new AnalyticsTracker();

    private static final String TAG = "Analytics";

    private boolean tracking;

    public void init(Context context) {
        Log.i(TAG, "init " + context.getPackageName());
    }

    public void startTracking(Context context) {
        tracking = true;
    }

    public void trackEvent(Context context, String category, String action, String label) {
        // Until startTracking has run on this instance, each event line ends with " (not
        // tracking)". The event is logged either way.
        Log.i(TAG, "event " + category + " / " + action + " / " + label + (tracking ? "" : " (not tracking)"));
    }

    public void trackScreen(Activity activity, String name) {
        Log.i(TAG, "screen " + name + " " + (activity != null ? activity.getClass().getSimpleName() : ""));
    }
}
