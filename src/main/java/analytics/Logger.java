package analytics;

import android.util.Log;

/**
 * Writes messages to the Android log under one tag.
 */
public class Logger {
    private static final String TAG = "Analytics";
    /**
     * One shared instance; every message goes out at info level under the tag Analytics.
     */
    private static final Logger INSTANCE = new Logger();

    public static Logger getLogger() {
        return INSTANCE;
    }

    public void i(String text) {
        Log.i(TAG, text);
    }
}
