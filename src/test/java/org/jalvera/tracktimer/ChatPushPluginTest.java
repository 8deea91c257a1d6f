/*
 * Checks that the app's Firebase setup runs under Robolectric, and that the ChatPush plugin
 * rejects getToken with its own message when the SDK gives no token.
 */
package org.jalvera.tracktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatPushPluginTest extends BridgeTestCase {

    @Test
    public void getTokenReachesFirebaseAndRejectsWithoutPlayServices() throws Exception {
        // The default FirebaseApp's application id must equal the app's google_app_id resource.
        assertEquals(app.getString(R.string.google_app_id), FirebaseApp.getInstance().getOptions().getApplicationId());

        // This host has no Google Play services, so the real SDK cannot hand out a token.
        JSONObject answer = call("ChatPush", "getToken", "{}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Unable to get Firebase Messaging token", rejection(answer));
    }
}
