package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for the Play services location listener: receives the fixes a LocationClient hands on.
 */
public interface LocationListener {
    void onLocationChanged(Location location);
}
