/*
 * Registers the app's three custom plugins before super.onCreate, because that is where the
 * Capacitor bridge is built and loads the plugins registered so far.
 */
package org.jalvera.tracktimer;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(ChatNotificationsPlugin.class);
        registerPlugin(ChatPushPlugin.class);
        registerPlugin(RideTrackingPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
