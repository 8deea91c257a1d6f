/*
 * Runs a foreground Android service that records location fixes during a ride, queues them in
 * SharedPreferences and tracks checkpoint captures and a route progress percentage. The static
 * prepare, drainPositions and getState methods take a Context and share state with the running
 * service only through one preferences file, with read-modify-write steps guarded by STORE_LOCK.
 * prepare must store the config and set the active flag before the service is started, because
 * onStartCommand stops when active is false and loads checkpoints from the stored config. Each
 * accepted fix in onLocationChanged becomes a JSON sample that is queued, broadcast within the
 * app, then used to advance checkpoints and progress. Once every checkpoint is passed, the service
 * posts a finish notification, broadcasts EVENT_FINISH and stops.
 */
package org.jalvera.tracktimer;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LocationListener so that the one service instance receives fixes from both the GPS
 * and the network provider.
 */
public class RideTrackingService extends Service implements LocationListener {
    public static final String ACTION_START = "org.jalvera.tracktimer.action.START_RIDE_TRACKING";
    public static final String ACTION_STOP = "org.jalvera.tracktimer.action.STOP_RIDE_TRACKING";
    /**
     * Position broadcasts carry the sample JSON as a string under EXTRA_POSITION, and the finish
     * broadcast carries no extras.
     */
    public static final String EVENT_POSITION = "org.jalvera.tracktimer.event.RIDE_POSITION";
    public static final String EVENT_FINISH = "org.jalvera.tracktimer.event.RIDE_FINISH";
    public static final String EXTRA_POSITION = "position";

    /**
     * Every key below lives in this one private preferences file, which is the only state shared
     * between the static API and the service instance.
     */
    private static final String PREFS = "tracktimer_ride_tracking";
    private static final String KEY_CONFIG = "config";
    private static final String KEY_TRACKING_ID = "trackingId";
    private static final String KEY_ROUTE_ID = "routeId";
    private static final String KEY_ACTIVE = "active";
    private static final String KEY_SERVICE_RUNNING = "serviceRunning";
    private static final String KEY_PASSED = "passedCheckpointCount";
    private static final String KEY_TOTAL = "totalCheckpointCount";
    private static final String KEY_PROGRESS = "progressPercent";
    private static final String KEY_FINISH = "finishDetected";
    /**
     * Holds a JSON array string of samples not yet collected, which drainPositions empties.
     */
    private static final String KEY_QUEUE = "positions";
    /**
     * The previous fix is stored as the raw long bits of each double because SharedPreferences has
     * no double type. The presence of both keys means a previous fix exists.
     */
    private static final String KEY_PREVIOUS_LAT = "previousLat";
    private static final String KEY_PREVIOUS_LNG = "previousLng";
    /**
     * Wall-clock milliseconds of the last progress recomputation; 0 means it has not happened yet
     * for this tracking id.
     */
    private static final String KEY_LAST_PROGRESS_AT = "lastProgressAt";

    private static final String CHANNEL_ID = "ride_tracking";
    /**
     * Shared by the ongoing tracking notification and the finish notification, so the finish one
     * replaces the ongoing one in place.
     */
    private static final int NOTIFICATION_ID = 4107;
    private static final double EARTH_RADIUS_METERS = 6371000.0;
    /**
     * Lower bound on every checkpoint radius; a configured radius of 20 becomes 50.
     */
    private static final double MIN_CAPTURE_RADIUS_METERS = 50.0;
    private static final int MAX_QUEUED_POSITIONS = 5000;
    /**
     * Static, so the static methods and the service in the same process serialize their
     * read-modify-write steps on the queue and progress keys.
     */
    private static final Object STORE_LOCK = new Object();

    /**
     * Twelve hours, the timeout passed when the wake lock is acquired.
     */
    private static final long MAX_WAKE_LOCK_MS = 12L * 60L * 60L * 1000L;

    private LocationManager locationManager;
    private PowerManager.WakeLock wakeLock;
    /**
     * True only after at least one provider has been registered; repeated start commands use it to
     * avoid registering twice.
     */
    private boolean trackingStarted;
    private List<Checkpoint> checkpoints = Collections.emptyList();
    private List<GeoPoint> geometry = Collections.emptyList();
    /**
     * Replaced by loadConfiguration with a value of at least 5000 ms; it limits how often the
     * progress percent is recomputed.
     */
    private long checkpointIntervalMs = 20000L;
    private final RideLocationPolicy locationPolicy = new RideLocationPolicy();

    /**
     * Parses the config and stores it with the tracking and route ids and the checkpoint count. It
     * throws JSONException if trackingId or routeId is missing. Preparing again with the same id
     * keeps the queue and progress, so a ride can resume after a restart.
     */
    public static JSObject prepare(Context context, String configJson) throws JSONException {
        JSONObject config = new JSONObject(configJson);
        String trackingId = config.getString("trackingId");
        String routeId = config.getString("routeId");
        JSONArray checkpoints = config.optJSONArray("checkpoints");
        int total = checkpoints == null ? 0 : checkpoints.length();
        SharedPreferences prefs = preferences(context);
        synchronized (STORE_LOCK) {
            String previousTrackingId = prefs.getString(KEY_TRACKING_ID, "");
            SharedPreferences.Editor edit = prefs.edit()
                    .putString(KEY_CONFIG, config.toString())
                    .putString(KEY_TRACKING_ID, trackingId)
                    .putString(KEY_ROUTE_ID, routeId)
                    .putInt(KEY_TOTAL, total)
                    .putBoolean(KEY_SERVICE_RUNNING, false);
            // The previous id defaults to "", so the first prepare always counts as a new tracking
            // id and resets progress.
            if (!trackingId.equals(previousTrackingId)) {
                // A new tracking id starts with an empty queue and reset progress.
                edit.putString(KEY_QUEUE, "[]")
                        .putInt(KEY_PASSED, 0)
                        .putFloat(KEY_PROGRESS, 0f)
                        .putBoolean(KEY_FINISH, false)
                        .remove(KEY_PREVIOUS_LAT)
                        .remove(KEY_PREVIOUS_LNG)
                        .putLong(KEY_LAST_PROGRESS_AT, 0L);
            }
            // Active is false only for a repeated id whose finish was already detected, so a
            // finished ride is not reopened. For example, preparing id A again after A finished
            // leaves it inactive, while preparing id B makes it active.
            edit.putBoolean(KEY_ACTIVE, !(trackingId.equals(previousTrackingId)
                            && prefs.getBoolean(KEY_FINISH, false)))
                    .commit();
        }
        // Reads back after the synchronous commit, so the returned state includes the values just
        // written.
        return getState(context);
    }

    /**
     * The queue is read and cleared under the lock, so a sample enqueued at the same moment is
     * either returned now or kept for the next drain, never dropped. A corrupt stored queue gives
     * an empty array and is still reset.
     */
    public static JSArray drainPositions(Context context) {
        synchronized (STORE_LOCK) {
            SharedPreferences prefs = preferences(context);
            String queue = prefs.getString(KEY_QUEUE, "[]");
            prefs.edit().putString(KEY_QUEUE, "[]").commit();
            try {
                return new JSArray(queue);
            } catch (JSONException ignored) {
                return new JSArray();
            }
        }
    }

    /**
     * Reads without STORE_LOCK, so the snapshot reflects the last committed values, which each
     * writer commits as one edit.
     */
    public static JSObject getState(Context context) {
        SharedPreferences prefs = preferences(context);
        JSObject state = new JSObject();
        state.put("active", prefs.getBoolean(KEY_ACTIVE, false));
        state.put("finishDetected", prefs.getBoolean(KEY_FINISH, false));
        state.put("serviceRunning", prefs.getBoolean(KEY_SERVICE_RUNNING, false));
        state.put("passedCheckpointCount", prefs.getInt(KEY_PASSED, 0));
        state.put("totalCheckpointCount", prefs.getInt(KEY_TOTAL, 0));
        state.put("progressPercent", prefs.getFloat(KEY_PROGRESS, 0f));
        return state;
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    @Override public void onCreate() {
        super.onCreate();
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        createNotificationChannel();
    }

    /**
     * A null intent, as on a sticky restart, is treated as a start, so a killed service resumes
     * from the stored config while the ride is still active.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_STOP.equals(intent == null ? null : intent.getAction())) {
            stopTracking(false);
            return START_NOT_STICKY;
        }
        SharedPreferences prefs = preferences(this);
        // Inactive means prepare was never called, or the ride finished or was stopped.
        if (!prefs.getBoolean(KEY_ACTIVE, false)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        try {
            // With no stored config, "{}" loads an empty checkpoint list and empty geometry, and
            // the ride can then never finish.
            loadConfiguration(prefs.getString(KEY_CONFIG, "{}"));
        } catch (JSONException error) {
            stopTracking(false);
            return START_NOT_STICKY;
        }
        // The service goes foreground before requesting updates. If no provider starts,
        // stopTracking removes the notification again.
        startForeground(NOTIFICATION_ID, buildTrackingNotification());
        requestLocationUpdates();
        return START_STICKY;
    }

    private void loadConfiguration(String json) throws JSONException {
        JSONObject config = new JSONObject(json);
        // Clamped below, so a configured 1000 ms becomes 5000 ms.
        checkpointIntervalMs = Math.max(5_000L, config.optLong("checkpointIntervalMs", 20_000L));
        JSONArray rawCheckpoints = config.optJSONArray("checkpoints");
        List<Checkpoint> nextCheckpoints = new ArrayList<>();
        if (rawCheckpoints != null) {
            for (int index = 0; index < rawCheckpoints.length(); index += 1) {
                JSONObject value = rawCheckpoints.getJSONObject(index);
                // A missing order defaults to the 1-based array index. A missing lat or lng throws
                // and aborts the whole load, which onStartCommand turns into a stop.
                nextCheckpoints.add(new Checkpoint(
                        value.optInt("order", index + 1),
                        value.optString("type", "waypoint"),
                        value.getDouble("lat"),
                        value.getDouble("lng"),
                        Math.max(MIN_CAPTURE_RADIUS_METERS, value.optDouble("radiusMeters", MIN_CAPTURE_RADIUS_METERS))
                ));
            }
        }
        // Checkpoints are sorted ascending by order because updateCheckpointState uses the passed
        // count as an index into this list. Collections.sort is stable, so equal orders keep their
        // array order.
        Collections.sort(nextCheckpoints, new Comparator<Checkpoint>() {
            @Override
            public int compare(Checkpoint left, Checkpoint right) {
                return Integer.compare(left.order, right.order);
            }
        });
        checkpoints = nextCheckpoints;

        JSONArray rawGeometry = config.optJSONArray("geometry");
        List<GeoPoint> nextGeometry = new ArrayList<>();
        if (rawGeometry != null) {
            for (int index = 0; index < rawGeometry.length(); index += 1) {
                // Entries that are not arrays or have fewer than two numbers are skipped silently.
                JSONArray pair = rawGeometry.optJSONArray(index);
                if (pair != null && pair.length() >= 2) {
                    // Pairs are [longitude, latitude]; GeoPoint is (lat, lng).
                    nextGeometry.add(new GeoPoint(pair.getDouble(1), pair.getDouble(0)));
                }
            }
        }
        geometry = nextGeometry;
    }

    private void requestLocationUpdates() {
        // Repeated start commands only refresh the running flag and keep the existing
        // registration.
        if (trackingStarted) {
            preferences(this).edit().putBoolean(KEY_SERVICE_RUNNING, true).commit();
            return;
        }
        if (locationManager == null) {
            stopTracking(false);
            return;
        }
        boolean fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        // Either permission is enough to request updates; with neither, the ride is stopped and
        // marked inactive.
        if (!fine && !coarse) {
            stopTracking(false);
            return;
        }
        boolean started = false;
        try {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS fixes are requested every 2 s or 2 m, and network fixes below every 5 s or 5
                // m. Both can run at once, and every fix passes through the same listener and
                // policy.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2_000L, 2.0f, this);
                started = true;
            }
        } catch (RuntimeException ignored) {
            // Fall back to the network provider below.
        }
        try {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5_000L, 5.0f, this);
                started = true;
            }
        } catch (RuntimeException ignored) {
            // The network provider is optional when GPS has started.
        }
        // Started is true if at least one provider registered without throwing.
        trackingStarted = started;
        preferences(this).edit().putBoolean(KEY_SERVICE_RUNNING, started).commit();
        if (started) {
            // The policy is reset with the monotonic clock when updates begin, the same clock
            // onLocationChanged passes it.
            locationPolicy.reset(SystemClock.elapsedRealtime());
            acquireWakeLock();
        }
        // With no provider running, the ride is stopped and marked inactive rather than left in
        // the foreground with no fixes.
        if (!started) stopTracking(false);
    }

    @Override public void onLocationChanged(Location location) {
        // A fix without accuracy is passed to the policy as infinitely inaccurate.
        float accuracy = location.hasAccuracy() ? location.getAccuracy() : Float.POSITIVE_INFINITY;
        if (!locationPolicy.shouldAccept(location.getProvider(), accuracy, SystemClock.elapsedRealtime())) {
            return;
        }
        // The sample is queued before it is broadcast, so a receiver that drains after the
        // broadcast finds it; checkpoint state is updated last.
        JSONObject position = toPositionSample(location);
        enqueuePosition(position);
        broadcastPosition(position);
        updateCheckpointState(location);
    }

    /**
     * Optional altitude, accuracy and heading become JSON null when absent, while a missing speed
     * becomes 0. recordedAt is the fix time, formatted in UTC.
     */
    private JSONObject toPositionSample(Location location) {
        JSONObject value = new JSONObject();
        try {
            value.put("recordedAt", isoTimestamp(location.getTime()));
            value.put("lng", location.getLongitude());
            value.put("lat", location.getLatitude());
            value.put("altitudeMeters", location.hasAltitude() ? location.getAltitude() : JSONObject.NULL);
            value.put("accuracyMeters", location.hasAccuracy() ? location.getAccuracy() : JSONObject.NULL);
            value.put("headingDegrees", location.hasBearing() ? location.getBearing() : JSONObject.NULL);
            value.put("speedMps", location.hasSpeed() ? location.getSpeed() : 0d);
            value.put("provider", location.getProvider());
        } catch (JSONException ignored) {
            // Thrown only for non-finite numbers; the sample keeps the fields set so far.
        }
        return value;
    }

    /**
     * Reads, appends, trims and writes back under the lock so concurrent drains cannot lose or
     * duplicate samples.
     */
    private void enqueuePosition(JSONObject position) {
        synchronized (STORE_LOCK) {
            SharedPreferences prefs = preferences(this);
            JSONArray queue;
            try {
                queue = new JSONArray(prefs.getString(KEY_QUEUE, "[]"));
            } catch (JSONException ignored) {
                queue = new JSONArray();
            }
            queue.put(position);
            // Keep only the newest MAX_QUEUED_POSITIONS samples.
            if (queue.length() > MAX_QUEUED_POSITIONS) {
                JSONArray trimmed = new JSONArray();
                // With 5001 entries the copy starts at index 1 and keeps indices 1 through 5000,
                // dropping the oldest sample.
                for (int index = queue.length() - MAX_QUEUED_POSITIONS; index < queue.length(); index += 1) {
                    trimmed.put(queue.opt(index));
                }
                queue = trimmed;
            }
            prefs.edit().putString(KEY_QUEUE, queue.toString()).commit();
        }
    }

    private void broadcastPosition(JSONObject position) {
        Intent intent = new Intent(EVENT_POSITION);
        // Restricting the intent to this package keeps the broadcast inside the app.
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_POSITION, position.toString());
        sendBroadcast(intent);
    }

    private void updateCheckpointState(Location location) {
        synchronized (STORE_LOCK) {
            SharedPreferences prefs = preferences(this);
            // The stored count is clamped to the loaded list, so a config with fewer checkpoints
            // than the stored count cannot index past the end.
            int passed = Math.max(0, Math.min(prefs.getInt(KEY_PASSED, 0), checkpoints.size()));
            GeoPoint current = new GeoPoint(location.getLatitude(), location.getLongitude());
            GeoPoint previous = prefs.contains(KEY_PREVIOUS_LAT) && prefs.contains(KEY_PREVIOUS_LNG)
                    ? new GeoPoint(Double.longBitsToDouble(prefs.getLong(KEY_PREVIOUS_LAT, 0L)),
                    Double.longBitsToDouble(prefs.getLong(KEY_PREVIOUS_LNG, 0L)))
                    : null;

            // Checkpoints are captured in order; with a previous fix the whole segment since then
            // counts, so a jump across a capture radius still captures it.
            while (passed < checkpoints.size()) {
                Checkpoint checkpoint = checkpoints.get(passed);
                double distance = previous == null
                        ? haversineMeters(checkpoint, current)
                        : distanceToSegmentMeters(checkpoint, previous, current);
                // For example, with a 50 m radius, two fixes 200 m apart on either side of a
                // checkpoint give a segment distance near 0, so the checkpoint is captured.
                // Several checkpoints can be captured by a single fix.
                if (distance <= checkpoint.radiusMeters) {
                    passed += 1;
                } else {
                    break;
                }
            }

            long now = System.currentTimeMillis();
            long lastProgressAt = prefs.getLong(KEY_LAST_PROGRESS_AT, 0L);
            float progress = prefs.getFloat(KEY_PROGRESS, 0f);
            // A ride with no checkpoints never finishes and keeps reporting at most 99 percent.
            boolean finished = !checkpoints.isEmpty() && passed == checkpoints.size();
            if (finished) {
                progress = 100f;
            } else {
                // Progress is recomputed on the first fix and then at most once per
                // checkpointIntervalMs.
                if (lastProgressAt == 0L || now - lastProgressAt >= checkpointIntervalMs) {
                    // Progress never decreases and stays below 100 until finish. A stored 40 with
                    // a projected 35 stays 40, and a projected 99.6 becomes 99.
                    progress = (float) Math.min(99d, Math.max(progress, projectedProgressPercent(current)));
                    lastProgressAt = now;
                }
            }

            // The current fix is always saved as the previous one, so the next capture test covers
            // the segment starting here.
            prefs.edit()
                    .putInt(KEY_PASSED, passed)
                    .putInt(KEY_TOTAL, checkpoints.size())
                    .putFloat(KEY_PROGRESS, progress)
                    .putLong(KEY_PREVIOUS_LAT, Double.doubleToRawLongBits(current.lat))
                    .putLong(KEY_PREVIOUS_LNG, Double.doubleToRawLongBits(current.lng))
                    .putLong(KEY_LAST_PROGRESS_AT, lastProgressAt)
                    .putBoolean(KEY_FINISH, finished)
                    .putBoolean(KEY_ACTIVE, !finished)
                    .commit();

            if (finished) {
                showFinishedNotification();
                Intent finish = new Intent(EVENT_FINISH);
                finish.setPackage(getPackageName());
                sendBroadcast(finish);
                stopTracking(true);
            } else if (lastProgressAt == now) {
                NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                manager.notify(NOTIFICATION_ID, buildTrackingNotification());
            }
        }
    }

    /**
     * Projects the fix onto the route polyline and returns the distance along the route to that
     * point as a percentage of the route length. The strict comparison keeps the first segment on
     * ties. For example, with segments of 100 m and 300 m and the nearest point halfway along the
     * second, the result is (100 + 150) / 400 = 62.5.
     */
    private double projectedProgressPercent(GeoPoint current) {
        if (geometry.size() < 2) return 0d;
        double totalLength = 0d;
        double[] segmentLengths = new double[geometry.size() - 1];
        for (int index = 1; index < geometry.size(); index += 1) {
            double length = haversineMeters(geometry.get(index - 1), geometry.get(index));
            segmentLengths[index - 1] = length;
            totalLength += length;
        }
        // Fewer than two points, or a route whose points all coincide, gives 0 rather than
        // dividing by zero.
        if (totalLength <= 0d) return 0d;
        double bestDistance = Double.POSITIVE_INFINITY;
        double distanceToBest = 0d;
        double walked = 0d;
        for (int index = 1; index < geometry.size(); index += 1) {
            Projection projection = projectOntoSegment(current, geometry.get(index - 1), geometry.get(index));
            if (projection.distanceMeters < bestDistance) {
                bestDistance = projection.distanceMeters;
                distanceToBest = walked + segmentLengths[index - 1] * projection.fraction;
            }
            walked += segmentLengths[index - 1];
        }
        return distanceToBest / totalLength * 100d;
    }

    private void acquireWakeLock() {
        // A held lock is reused, so a repeated start does not stack locks.
        if (wakeLock != null && wakeLock.isHeld()) return;
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TrackTimer:RideTracking");
        // The lock is not reference counted, so the single release in releaseWakeLock frees it
        // regardless of how it was acquired.
        wakeLock.setReferenceCounted(false);
        // Time-limited upper bound; position callbacks do not renew it.
        wakeLock.acquire(MAX_WAKE_LOCK_MS);
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
    }

    /**
     * Updates are removed only if they were registered. A stop without finish also clears active
     * and removes the notification, so a sticky restart will not resume the ride. A stop after
     * finish relies on updateCheckpointState having already cleared active.
     */
    private void stopTracking(boolean finished) {
        if (locationManager != null && trackingStarted) {
            try {
                locationManager.removeUpdates(this);
            } catch (SecurityException ignored) {
            }
        }
        trackingStarted = false;
        releaseWakeLock();
        preferences(this).edit().putBoolean(KEY_SERVICE_RUNNING, false).commit();
        if (!finished) {
            preferences(this).edit().putBoolean(KEY_ACTIVE, false).commit();
            stopForeground(true);
        } else {
            // Keep the finish notification, which shares the tracking notification's id.
            stopForeground(false);
        }
        // The service stops after the flags are committed, so getState sees serviceRunning false
        // once stopTracking returns.
        stopSelf();
    }

    private Notification buildTrackingNotification() {
        SharedPreferences prefs = preferences(this);
        int passed = prefs.getInt(KEY_PASSED, 0);
        int total = prefs.getInt(KEY_TOTAL, checkpoints.size());
        // Shows the 1-based next checkpoint, capped at the total. Passed 2 of 5 shows 3 of 5, and
        // passed 5 of 5 shows 5.
        int displayPoint = total == 0 ? 0 : Math.min(passed + 1, total);
        // The stored percent is rounded for display, so 62.5 shows as 63.
        int progress = Math.round(prefs.getFloat(KEY_PROGRESS, 0f));
        String body = total > 0
                ? "Следующая точка " + displayPoint + " из " + total + " • " + progress + "%"
                : "Записываем маршрут в фоне";
        return notificationBuilder()
                .setContentTitle("TrackTimer: заезд идёт")
                .setContentText(body)
                .setOngoing(true)
                .build();
    }

    /**
     * The finish notification is dismissable and auto-cancels on tap, and it replaces the ongoing
     * notification because the two share an id.
     */
    private void showFinishedNotification() {
        Notification notification = notificationBuilder()
                .setContentTitle("Финиш!")
                .setContentText("Маршрут завершён. Откройте TrackTimer для результата.")
                .setOngoing(false)
                .setAutoCancel(true)
                .build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
    }

    private NotificationCompat.Builder notificationBuilder() {
        Intent activity = new Intent(this, MainActivity.class);
        // These flags bring an existing MainActivity to the front instead of stacking a new one
        // when the notification is tapped.
        activity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent content = PendingIntent.getActivity(this, 0, activity,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentIntent(content)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(Notification.CATEGORY_SERVICE);
    }

    private void createNotificationChannel() {
        // Channels exist only from API 26, so on older versions the builder's channel id is
        // unused.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Запись заезда",
                NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Фоновая запись GPS и прогресса активного маршрута");
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
    }

    /**
     * A new formatter is built on each call because SimpleDateFormat is not thread-safe. The
     * output is UTC with milliseconds and a literal Z suffix.
     */
    private static String isoTimestamp(long epochMillis) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(epochMillis));
    }

    /**
     * Great-circle distance on a sphere of radius 6371 km. A latitude difference of 0.001 degrees
     * gives about 111.2 m.
     */
    static double haversineMeters(GeoPoint left, GeoPoint right) {
        double latDelta = Math.toRadians(right.lat - left.lat);
        double lngDelta = Math.toRadians(right.lng - left.lng);
        double sinLat = Math.sin(latDelta / 2d);
        double sinLng = Math.sin(lngDelta / 2d);
        double h = sinLat * sinLat
                + Math.cos(Math.toRadians(left.lat))
                * Math.cos(Math.toRadians(right.lat))
                * sinLng * sinLng;
        return 2d * EARTH_RADIUS_METERS * Math.asin(Math.sqrt(h));
    }

    static double distanceToSegmentMeters(GeoPoint point, GeoPoint segmentStart, GeoPoint segmentEnd) {
        return projectOntoSegment(point, segmentStart, segmentEnd).distanceMeters;
    }

    /**
     * Works in a flat frame centred on the point, so the point is the origin and the clamped
     * fraction picks the closest spot on the segment. For start (-10, 5) and end (10, 5), the
     * fraction is 200 / 400 = 0.5, the nearest spot is (0, 5) and the distance is 5. A zero-length
     * segment uses the start.
     */
    private static Projection projectOntoSegment(GeoPoint point, GeoPoint segmentStart, GeoPoint segmentEnd) {
        LocalPoint start = localMeters(segmentStart, point);
        LocalPoint end = localMeters(segmentEnd, point);
        double dx = end.x - start.x;
        double dy = end.y - start.y;
        double squaredLength = dx * dx + dy * dy;
        double fraction = squaredLength == 0d ? 0d
                : clamp(-(start.x * dx + start.y * dy) / squaredLength, 0d, 1d);
        double nearestX = start.x + fraction * dx;
        double nearestY = start.y + fraction * dy;
        return new Projection(Math.hypot(nearestX, nearestY), fraction);
    }

    /**
     * Uses an equirectangular approximation around the origin, scaling longitude by the cosine of
     * the origin latitude. At latitude 60, 0.001 degrees of longitude is about 55.6 m. The
     * approximation holds for short distances.
     */
    private static LocalPoint localMeters(GeoPoint point, GeoPoint origin) {
        double metersPerLongitudeRadian = EARTH_RADIUS_METERS * Math.cos(Math.toRadians(origin.lat));
        double metersPerLatitudeRadian = EARTH_RADIUS_METERS;
        double x = metersPerLongitudeRadian * Math.toRadians(point.lng - origin.lng);
        double y = metersPerLatitudeRadian * Math.toRadians(point.lat - origin.lat);
        return new LocalPoint(x, y);
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Provider on and off events are ignored, so disabling a provider does not stop the ride.
     */
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}
    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}

    /**
     * Active is left unchanged here, so a sticky restart can resume a ride that had not finished.
     */
    @Override public void onDestroy() {
        preferences(this).edit().putBoolean(KEY_SERVICE_RUNNING, false).commit();
        releaseWakeLock();
        super.onDestroy();
    }

    /**
     * Returns null, so the service can only be started, not bound.
     */
    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Latitude and longitude in degrees.
     */
    static class GeoPoint {
        final double lat;
        final double lng;
        GeoPoint(double lat, double lng) {
            this.lat = lat;
            this.lng = lng;
        }
    }

    /**
     * Order sets the capture sequence after sorting, and the radius is already raised to at least
     * MIN_CAPTURE_RADIUS_METERS.
     */
    private static final class Checkpoint extends GeoPoint {
        final int order;
        final String type;
        final double radiusMeters;
        Checkpoint(int order, String type, double lat, double lng, double radiusMeters) {
            super(lat, lng);
            this.order = order;
            this.type = type;
            this.radiusMeters = radiusMeters;
        }
    }

    /**
     * Metres east (x) and north (y) of the origin passed to localMeters.
     */
    private static final class LocalPoint {
        final double x;
        final double y;
        LocalPoint(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Distance in metres from the point to the closest spot on the segment, and that spot's
     * fraction along the segment, from 0 to 1.
     */
    private static final class Projection {
        final double distanceMeters;
        final double fraction;
        Projection(double distanceMeters, double fraction) {
            this.distanceMeters = distanceMeters;
            this.fraction = fraction;
        }
    }
}
