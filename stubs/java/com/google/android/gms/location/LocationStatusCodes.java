package com.google.android.gms.location;

/**
 * Stand-in for the Play services location status codes given to the geofence result listeners.
 */
public final class LocationStatusCodes {

    public static final int SUCCESS = 0;
    /** More than 100 geofences would be registered. */
    public static final int GEOFENCE_TOO_MANY_GEOFENCES = 1001;

    private LocationStatusCodes() {}
}
