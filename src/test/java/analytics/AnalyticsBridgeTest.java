/*
 * Checks how AnalyticsBridge routes a message by the "_o" origin inside its "params" bundle. The
 * origin "clx" reaches only the Crashlytics listener, while other origins and a missing origin
 * reach only the event listener. A message with no matching receiver, no name or no extras is
 * dropped after one log line under the "Analytics" tag. Each test gets a fresh bridge and fresh
 * lists from the field initializers.
 */
package analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
// A plain Application: these library parts need none of the app's start-up
@Config(application = Application.class)
public class AnalyticsBridgeTest {
    private final AnalyticsBridge bridge = new AnalyticsBridge();
    private final List<String> events = new ArrayList<>();
    private final List<String> crashes = new ArrayList<>();

    /**
     * Builds extras the way the bridge reads them: the name at the top level and the origin in a
     * nested "params" bundle, which is left out when origin is null.
     */
    private static Bundle message(String name, String origin) {
        Bundle extras = new Bundle();
        extras.putString("name", name);
        if (origin != null) {
            Bundle params = new Bundle();
            params.putString("_o", origin);
            extras.putBundle("params", params);
        }
        return extras;
    }

    @Test
    public void clxGoesOnlyToCrashlyticsOtherOriginsOnlyToEvents() {
        List<Bundle> received = new ArrayList<>();
        bridge.setEventListener((name, params) -> { events.add(name); received.add(params); });
        bridge.setCrashlyticsListener((name, params) -> crashes.add(name));
        bridge.onMessageTriggered(0, message("crash", "clx"));
        bridge.onMessageTriggered(0, message("open", "app"));
        // No "params": the receiver still gets a bundle, an empty one
        bridge.onMessageTriggered(0, message("bare", null));
        assertEquals(List.of("crash"), crashes);
        assertEquals(List.of("open", "bare"), events);
        // Index 1 is the "bare" message, which came after "open".
        assertTrue(received.get(1).isEmpty());
    }

    @Test
    public void dropsWithoutReceiverNameOrExtrasButLogsFirst() {
        bridge.setCrashlyticsListener((name, params) -> crashes.add(name));
        // No event receiver registered
        bridge.onMessageTriggered(1, message("open", "app"));
        // No name, though its origin has a receiver
        bridge.onMessageTriggered(2, message(null, "clx"));
        // Null extras must be dropped without throwing.
        bridge.onMessageTriggered(3, null);
        assertTrue(crashes.isEmpty());
        // One log line for each dropped message: three drops give three lines.
        assertEquals(3, ShadowLog.getLogsForTag("Analytics").size());
    }
}
