package com.google.android.gms.location;

/**
 * Stand-in for the Play services location request: how often a LocationClient should hand on
 * fixes. The client asks android.location.LocationManager for fixes no closer together than the
 * fastest interval.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private long interval = 3600000;
    private long fastestInterval = -1;

    private LocationRequest() {}

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        fastestInterval = millis;
        return this;
    }

    /** The client passes on the fixes of every provider, so the priority changes nothing here. */
    public LocationRequest setPriority(int priority) {
        return this;
    }

    /** The fastest interval when one was set, else the interval. */
    long getFastestInterval() {
        return fastestInterval >= 0 ? fastestInterval : interval;
    }
}
