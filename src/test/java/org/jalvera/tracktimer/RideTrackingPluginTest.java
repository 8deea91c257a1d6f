/*
 * Drives the RideTracking plugin and RideTrackingService together: start goes through the bridge,
 * then the test starts the service from the intent the plugin asked for. It feeds the service
 * simulated fixes through the shadow LocationManager and reads the outcome through getStatus,
 * drain, listener events and posted notifications. Every fix lies on the meridian and comes 3 s of
 * system-clock time after the one before it, so latitude alone places it on the RIDE route. Each
 * test grants its own permissions, and enableLocation turns on the GPS and network providers
 * before every test.
 */
package org.jalvera.tracktimer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class RideTrackingPluginTest extends BridgeTestCase {
    // Checkpoints along the meridian at 0.001°, 0.003° and 0.01° north, listed out of order; the
    // route runs from the equator north, in segments of 0.003° and 0.007°.
    private static final String RIDE = "{\"trackingId\":\"ride-1\",\"routeId\":\"route-1\","
            + "\"checkpointIntervalMs\":1000,\"checkpoints\":["
            + "{\"order\":2,\"lat\":0.003,\"lng\":0},"
            + "{\"order\":1,\"type\":\"start\",\"lat\":0.001,\"lng\":0},"
            + "{\"order\":3,\"type\":\"finish\",\"lat\":0.01,\"lng\":0}],"
            + "\"geometry\":[[0,0],[0,0.003],[0,0.01]]}";

    /**
     * Set before each test; its shadow both delivers fixes and reports which location listeners
     * remain registered.
     */
    private LocationManager locationManager;

    @Before
    public void enableLocation() {
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Both providers are enabled because the tests send fixes from each.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    @Test
    public void startResolvesTheStateAndAsksForTheServiceWithCoarseLocationAlone() throws Exception {
        // Only coarse location is granted, yet start must resolve; serviceRunning stays false
        // because the test only reads the requested intent and never creates the service from it.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);

        JSONObject state = call("RideTracking", "start", RIDE).getJSONObject("data");
        assertTrue(state.getBoolean("active"));
        assertFalse(state.getBoolean("serviceRunning"));
        assertEquals(3, state.getInt("totalCheckpointCount"));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RideTrackingService.ACTION_START, started.getAction());
        assertEquals(RideTrackingService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void startRejectsWithoutLocationPermissionOrTrackingId() throws Exception {
        // RIDE is a valid config, so this rejection can only come from the missing location
        // permission.
        assertEquals("Location permission is required", rejection(call("RideTracking", "start", RIDE)));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With permission granted, options without a trackingId reject, and neither rejection asks
        // for the service.
        JSONObject answer = call("RideTracking", "start", "{\"routeId\":\"route-1\"}");
        assertEquals("Invalid ride tracking configuration", rejection(answer));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void getStatusReportsTheServiceWhileItTracks() throws Exception {
        startRide(RIDE);

        JSONObject state = status();
        assertTrue(state.getBoolean("serviceRunning"));
        assertTrue(state.getBoolean("active"));
        assertEquals(0, state.getInt("passedCheckpointCount"));
    }

    @Test
    public void acceptedFixesAreSentAsPositionEvents() throws Exception {
        startRide(RIDE);
        // The returned callback id collects every position event sent after this point.
        String positions = listen("RideTracking", "position");

        fix(LocationManager.GPS_PROVIDER, 0.0001, 5f);
        // Accuracy of 80 m: this fix is not among the two events, so it is not a usable fix.
        fix(LocationManager.GPS_PROVIDER, 0.0002, 80f);
        // The last usable GPS fix was 6 s ago: a network fix waits for 10 s of GPS silence.
        fix(LocationManager.NETWORK_PROVIDER, 0.0003, 20f);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        // Advancing 10 s plus the 3 s in fix puts this fix 19 s after the last usable GPS fix,
        // past the 10 s wait, so it becomes the second event.
        fix(LocationManager.NETWORK_PROVIDER, 0.0004, 20f);

        // Two events: the first GPS fix and the last network fix.
        List<JSONObject> events = answers(positions);
        assertEquals(2, events.size());
        JSONObject first = events.get(0).getJSONObject("data");
        assertEquals(0.0001, first.getDouble("lat"), 1e-9);
        assertEquals("gps", first.getString("provider"));
        assertEquals(5.0, first.getDouble("accuracyMeters"), 1e-6);
        assertEquals("network", events.get(1).getJSONObject("data").getString("provider"));
    }

    @Test
    public void drainReturnsQueuedPositionsInOrderAndEmptiesTheQueue() throws Exception {
        startRide(RIDE);
        // No listener is registered here, yet the fixes are still queued for drain.
        fix(LocationManager.GPS_PROVIDER, 0.0001, 5f);
        fix(LocationManager.GPS_PROVIDER, 0.0002, 5f);

        JSONObject drained = call("RideTracking", "drain", "{}").getJSONObject("data");
        JSONArray queued = drained.getJSONArray("positions");
        assertEquals(2, queued.length());
        assertEquals(0.0001, queued.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(0.0002, queued.getJSONObject(1).getDouble("lat"), 1e-9);
        assertTrue(drained.getJSONObject("state").getBoolean("serviceRunning"));
        // An immediate second drain finds the queue empty.
        assertEquals(0, call("RideTracking", "drain", "{}").getJSONObject("data").getJSONArray("positions").length());
    }

    @Test
    public void checkpointsAreCapturedInOrderAndTheLastFinishesTheRide() throws Exception {
        ServiceController<RideTrackingService> service = startRide(RIDE);
        String finish = listen("RideTracking", "finishDetected");

        // At checkpoint 2 before checkpoint 1: nothing is captured.
        fix(LocationManager.GPS_PROVIDER, 0.003, 5f);
        assertEquals(0, status().getInt("passedCheckpointCount"));
        // One fix jumps back across checkpoint 1, 111 m from it, and the segment captures 1 and 2.
        fix(LocationManager.GPS_PROVIDER, 0.0, 5f);
        assertEquals(2, status().getInt("passedCheckpointCount"));
        // Reaching the finish at 0.01 captures the third checkpoint, ends the ride, sends the
        // finishDetected event, posts the finish notification and stops the service.
        fix(LocationManager.GPS_PROVIDER, 0.01, 5f);

        JSONObject finished = answers(finish).get(0).getJSONObject("data");
        assertTrue(finished.getBoolean("finishDetected"));
        assertFalse(finished.getBoolean("active"));
        assertEquals(3, finished.getInt("passedCheckpointCount"));
        // Zero tolerance: a finished ride reports exactly 100.
        assertEquals(100.0, finished.getDouble("progressPercent"), 0.0);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The finish notification is looked up by id 4107.
        Notification shown = shadowOf(notifications).getNotification(4107);
        assertEquals("Финиш!", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Preparing the finished ride again resolves its finish and starts no service.
        JSONObject again = call("RideTracking", "start", RIDE).getJSONObject("data");
        assertTrue(again.getBoolean("finishDetected"));
        assertFalse(again.getBoolean("active"));
        // startRide already consumed the first start's intent, so null means this second start
        // asked for no service.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void progressFollowsTheRouteAndNeverGoesDown() throws Exception {
        startRide(RIDE);

        // 40% along the second segment: (0.003 + 0.4 * 0.007) / 0.01 of the route.
        fix(LocationManager.GPS_PROVIDER, 0.0058, 5f);
        assertEquals(58.0, status().getDouble("progressPercent"), 0.01);
        // Progress is recomputed once per interval of wall-clock time, 1 s raised to 5 s.
        Thread.sleep(5_100L);
        // A real sleep past 5 s lets the interval run out; this fix at 0.0015 is 15% along the
        // route, behind the earlier 58%, and progress must stay at 58.
        fix(LocationManager.GPS_PROVIDER, 0.0015, 5f);
        assertEquals(58.0, status().getDouble("progressPercent"), 0.01);
    }

    @Test
    public void stopEndsTheRideAndAStickyRestartDoesNotResume() throws Exception {
        ServiceController<RideTrackingService> service = startRide(RIDE);

        assertTrue(call("RideTracking", "stop", "{}").getBoolean("success"));
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals(RideTrackingService.ACTION_STOP, stop.getAction());
        // Delivers the stop intent to the running service as Android would; startId 2 follows the
        // 1 used in startRide.
        service.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // Stopping must also remove the service's location listener.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        JSONObject state = status();
        assertFalse(state.getBoolean("active"));
        assertFalse(state.getBoolean("serviceRunning"));

        // Android restarts a sticky service with no intent.
        RideTrackingService restarted = Robolectric.buildService(RideTrackingService.class).create().startCommand(0, 1).get();
        // With no ride to resume, the restarted service stops itself and registers no listener.
        assertTrue(shadowOf(restarted).isStoppedBySelf());
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /** Starts a ride through the plugin, then the service from the intent that it asked for, as Android would. */
    private ServiceController<RideTrackingService> startRide(String config) throws Exception {
        // Fine location is granted, so each test using startRide passes the permission check.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        call("RideTracking", "start", config);
        Intent intent = shadowOf(app).getNextStartedService();
        // create then startCommand with startId 1 hands the plugin's intent to the service, which
        // begins tracking the ride.
        return Robolectric.buildService(RideTrackingService.class, intent).create().startCommand(0, 1);
    }

    /** A fix on the meridian, 3 s after the last one. */
    private void fix(String provider, double lat, float accuracy) throws Exception {
        // Advancing first keeps fixes 3 s apart, a spacing that the GPS-silence and timing checks
        // in the tests count on.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(0);
        location.setAccuracy(accuracy);
        // Both the wall-clock time and the elapsed-realtime stamp come from the clocks just
        // advanced, so the fix carries the same moment on each.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
        // Runs the main-thread work the fix caused, so events and state are current before the
        // caller checks them.
        runMainThread();
    }

    private JSONObject status() throws Exception {
        // Returns the data of the getStatus answer, the same state shape that start resolves with.
        return call("RideTracking", "getStatus", "{}").getJSONObject("data");
    }
}
