/*
 * Decides whether a location fix recorded during a ride is kept. Fixes with poor accuracy are
 * dropped and GPS fixes are kept. Network fixes are kept only after GPS has been silent for ten
 * seconds. Call reset when tracking starts, so the silence window counts from that moment until a
 * GPS fix arrives.
 */
package org.jalvera.tracktimer;

import android.location.LocationManager;

final class RideLocationPolicy {
    static final long NETWORK_FALLBACK_DELAY_MS = 10_000L;
    static final float MAX_BUFFERED_ACCURACY_METERS = 50f;

    private long trackingStartedAtMs;
    /**
     * Long.MIN_VALUE means no usable GPS fix has been seen since the last reset.
     */
    private long lastUsableGpsAtMs = Long.MIN_VALUE;

    void reset(long trackingStartedAtMs) {
        this.trackingStartedAtMs = trackingStartedAtMs;
        lastUsableGpsAtMs = Long.MIN_VALUE;
    }

    boolean shouldAccept(String provider, float accuracyMeters, long fixTimeMs) {
        // An accuracy of exactly 50 m is still accepted. NaN, infinite and negative values are
        // rejected.
        if (!Float.isFinite(accuracyMeters) || accuracyMeters < 0f || accuracyMeters > MAX_BUFFERED_ACCURACY_METERS) {
            return false;
        }
        if (LocationManager.GPS_PROVIDER.equals(provider)) {
            lastUsableGpsAtMs = fixTimeMs;
            return true;
        }
        if (!LocationManager.NETWORK_PROVIDER.equals(provider)) {
            // Providers other than GPS and network, such as fused, are accepted without any delay.
            return true;
        }

        // Network fixes are only used once GPS has been silent long enough.
        long referenceTimeMs = lastUsableGpsAtMs == Long.MIN_VALUE
            ? trackingStartedAtMs
            : lastUsableGpsAtMs;
        // Example: the last GPS fix came at 1000 ms. A network fix at 9000 ms gives 8000, which is
        // below 10000, so it is rejected. A network fix at 11000 ms is accepted.
        return fixTimeMs - referenceTimeMs >= NETWORK_FALLBACK_DELAY_MS;
    }
}
