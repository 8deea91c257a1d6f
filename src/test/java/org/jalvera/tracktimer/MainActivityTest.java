/*
 * Sends checkPermissions to each plugin id in turn and asserts that its first answer succeeds;
 * call fails after 30 s with no answer, and the plugin id is the assertion message, so a failure
 * names the plugin.
 */
package org.jalvera.tracktimer;

import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start: MainActivity launches the bridge, and each plugin that it registers answers. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends BridgeTestCase {

    @Test
    public void bridgeAnswersForEachRegisteredPlugin() throws Exception {
        for (String pluginId : new String[] { "ChatNotifications", "ChatPush", "RideTracking" }) {
            JSONObject answer = call(pluginId, "checkPermissions", "{}");
            assertTrue(pluginId, answer.getBoolean("success"));
        }
    }
}
