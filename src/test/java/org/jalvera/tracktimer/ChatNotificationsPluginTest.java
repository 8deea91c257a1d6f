/*
 * Checks the ChatNotifications plugin through the bridge that BridgeTestCase launches, reading
 * what it posts from Robolectric's shadow of the system NotificationManager. Whether
 * POST_NOTIFICATIONS is granted before the first call decides whether show posts a notification or
 * rejects.
 */
package org.jalvera.tracktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class ChatNotificationsPluginTest extends BridgeTestCase {
    private ShadowNotificationManager notifications;

    @Before
    public void findNotifications() {
        // JUnit runs the superclass's @Before first, so launchApp has already set app when this
        // runs.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void showPostsTheGivenNotificationAndDefaultsReplaceEachOther() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        JSONObject answer = call("ChatNotifications", "show", "{\"title\":\"Anna\",\"body\":\"Hi\",\"id\":7}");
        assertTrue(answer.getBoolean("success"));
        Notification shown = notifications.getNotification(7);
        assertEquals("Anna", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("chat_messages", shown.getChannelId());

        // Neither call gives an id, yet the count stays at 2 (id 7 plus one more), so both land on
        // id 1 and the later replaces the earlier; the empty options also fall back to the default
        // title and text checked below.
        call("ChatNotifications", "show", "{\"body\":\"first\"}");
        call("ChatNotifications", "show", "{}");
        assertEquals(2, notifications.size());
        Notification fallback = notifications.getNotification(1);
        assertEquals("TrackTimer", fallback.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Новое сообщение", fallback.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void showRejectsWithoutNotificationPermission() throws Exception {
        // Nothing is granted in this test, so show must reject and leave the manager empty.
        JSONObject answer = call("ChatNotifications", "show", "{\"title\":\"Anna\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("Notification permission is not granted", rejection(answer));
        assertEquals(0, notifications.size());
    }
}
