/*
 * Posts a local chat notification from JavaScript, using the title, body and id the caller passes
 * in. On Android 13 and later it rejects the call unless the notifications permission is already
 * granted; it never asks for that permission. Each call first sets up the notification channel,
 * which only exists on Android 8 and later, and then builds the notification against it. The
 * notification is then handed to the system NotificationManager.
 */
package org.jalvera.tracktimer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;

import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

@CapacitorPlugin(
    name = "ChatNotifications",
    permissions = {
        @Permission(
            alias = "notifications",
            strings = { Manifest.permission.POST_NOTIFICATIONS }
        )
    }
)
public class ChatNotificationsPlugin extends Plugin {

    // The builder and the created channel must use this same id. Android keeps an existing
    // channel's sound and importance, so changing the settings below does not update a channel
    // that is already installed.
    private static final String CHANNEL_ID = "chat_messages";
    private static final String CHANNEL_NAME = "Сообщения";

    @PluginMethod
    public void show(PluginCall call) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // This only checks the permission. The JavaScript side must have requested it before
            // calling show.
            if (getPermissionState("notifications") != PermissionState.GRANTED) {
                call.reject("Notification permission is not granted");
                return;
            }
        }

        String title = call.getString("title", "TrackTimer");
        String body = call.getString("body", "Новое сообщение");
        // Notifying twice with the same id replaces the earlier notification. Calls that omit id
        // all use 1 and so overwrite one another.
        int id = call.getInt("id", 1);

        // Runs on every call. Creating a channel whose id already exists does not create a
        // duplicate.
        createNotificationChannel();

        Notification.Builder builder;
        // The constructor that takes a channel id needs API 26. Older versions have no channels,
        // so the plain constructor is used there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(getContext(), CHANNEL_ID);
        } else {
            builder = new Notification.Builder(getContext());
        }

        // setAutoCancel removes the notification when it is tapped. DEFAULT_SOUND only matters
        // before Android 8, because from then on the channel's sound is used instead.
        Notification notification = builder
            .setSmallIcon(getContext().getApplicationInfo().icon)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setDefaults(Notification.DEFAULT_SOUND)
            .build();

        NotificationManager manager = (NotificationManager) getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
        call.resolve();
    }

    private void createNotificationChannel() {
        // NotificationChannel does not exist below API 26, so creating one there would fail.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_DEFAULT
        );
        channel.setDescription("Новые сообщения в чатах TrackTimer");
        channel.setSound(
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION),
            new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
        );
        channel.enableVibration(true);

        NotificationManager manager = (NotificationManager) getContext()
            .getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);
    }
}
