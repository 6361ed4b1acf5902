package analytics;

import android.os.Bundle;

/**
 * Receives the analytics events that AnalyticsBridge routes to it.
 */
public interface AnalyticsEventReceiver {
    /**
     * Called once for each routed event, with its name and its parameters.
     */
    void onEvent(String name, Bundle params);
}
