/*
 * Bridges RideTrackingService to JavaScript. The start, stop, getStatus and drain methods call the
 * service's static helpers or send it intents. A receiver registered in load forwards the
 * service's position and finish broadcasts as "position" and "finishDetected" events. State always
 * comes from RideTrackingService.getState rather than from the plugin, and the receiver is
 * unregistered when the plugin is destroyed.
 */
package org.jalvera.tracktimer;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONException;

@CapacitorPlugin(name = "RideTracking")
public class RideTrackingPlugin extends Plugin {

    /**
     * Kept so that handleOnDestroy can unregister the same instance.
     */
    private BroadcastReceiver receiver;

    @Override
    public void load() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action other than a position update returns here. The finish broadcast
                // carries no data, so the event sends the service's current state.
                if (!RideTrackingService.EVENT_POSITION.equals(intent.getAction())) {
                    if (RideTrackingService.EVENT_FINISH.equals(intent.getAction())) {
                        notifyListeners("finishDetected", RideTrackingService.getState(getContext()));
                    }
                    return;
                }
                String position = intent.getStringExtra(RideTrackingService.EXTRA_POSITION);
                if (position == null) {
                    return;
                }
                try {
                    // The position extra is a JSON string. It is parsed back into an object before
                    // it is sent to listeners.
                    notifyListeners("position", new JSObject(position));
                } catch (JSONException ignored) {
                    // Malformed position payloads are dropped.
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(RideTrackingService.EVENT_POSITION);
        filter.addAction(RideTrackingService.EVENT_FINISH);
        // With RECEIVER_NOT_EXPORTED, only broadcasts from this app can reach the receiver.
        ContextCompat.registerReceiver(
            getContext(),
            receiver,
            filter,
            ContextCompat.RECEIVER_NOT_EXPORTED
        );
    }

    @PluginMethod
    public void start(PluginCall call) {
        boolean hasFine = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        boolean hasCoarse = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        // Coarse permission alone is enough to start. Only when both fine and coarse are missing
        // is the call rejected.
        if (!hasFine && !hasCoarse) {
            call.reject("Location permission is required");
            return;
        }
        try {
            // The whole call payload is passed to prepare as a JSON string. If it cannot be
            // parsed, prepare throws JSONException and the call is rejected below.
            JSObject state = RideTrackingService.prepare(getContext(), call.getData().toString());
            // getBool may return null, and Boolean.TRUE.equals treats null as false. If prepare
            // already reports a finish, the service is not started, but the state is still
            // resolved.
            if (!Boolean.TRUE.equals(state.getBool("finishDetected"))) {
                Intent intent = new Intent(getContext(), RideTrackingService.class);
                intent.setAction(RideTrackingService.ACTION_START);
                ContextCompat.startForegroundService(getContext(), intent);
            }
            call.resolve(state);
        } catch (JSONException exception) {
            call.reject("Invalid ride tracking configuration", exception);
        }
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Intent intent = new Intent(getContext(), RideTrackingService.class);
        intent.setAction(RideTrackingService.ACTION_STOP);
        // Stopping is a plain startService with ACTION_STOP. The call resolves right away, without
        // waiting for the service to stop.
        getContext().startService(intent);
        call.resolve();
    }

    @PluginMethod
    public void getStatus(PluginCall call) {
        call.resolve(RideTrackingService.getState(getContext()));
    }

    @PluginMethod
    public void drain(PluginCall call) {
        // The response pairs the drained positions with the state read just afterwards, as
        // {positions, state}.
        JSArray positions = RideTrackingService.drainPositions(getContext());
        JSObject response = new JSObject();
        response.put("positions", positions);
        response.put("state", RideTrackingService.getState(getContext()));
        call.resolve(response);
    }

    @Override
    protected void handleOnDestroy() {
        if (receiver != null) {
            try {
                // Unregistering a receiver that is not registered throws IllegalArgumentException.
                // Clearing the field afterwards makes a second destroy skip this block.
                getContext().unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered.
            }
            receiver = null;
        }
    }
}
