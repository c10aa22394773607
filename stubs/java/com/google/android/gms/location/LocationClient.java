package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the Play services LocationClient: the device's location and geofence service.
 * Fixes come from android.location.LocationManager through its passive provider, so the fixes of
 * every provider count (under Robolectric a run sets them with ShadowLocationManager). The client
 * keeps the geofences added to it and, when a fix enters or leaves one, sends that fence's
 * PendingIntent with a fill-in Intent holding the transition and the triggering request id, which
 * the static readers read back. A fence that already holds the first fix it sees counts as
 * entered. Callbacks run on the main thread.
 */
public class LocationClient implements GooglePlayServicesClient {

    private static final String EXTRA_TRANSITION = "com.google.android.gms.location.EXTRA_TRANSITION";
    private static final String EXTRA_TRIGGERING_IDS = "com.google.android.gms.location.EXTRA_TRIGGERING_IDS";
    private static final String EXTRA_ERROR_CODE = "com.google.android.gms.location.EXTRA_ERROR_CODE";
    private static final int MAX_GEOFENCES = 100;

    public interface OnAddGeofencesResultListener {
        void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
    }

    public interface OnRemoveGeofencesResultListener {
        void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);

        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);
    }

    /** A geofence with the PendingIntent it was added with, and which side of it the last fix was. */
    private static class AddedGeofence {
        final CircularGeofence fence;
        final PendingIntent pendingIntent;
        final long expiresAt;
        Boolean inside; // null until the first fix

        AddedGeofence(CircularGeofence fence, PendingIntent pendingIntent) {
            this.fence = fence;
            this.pendingIntent = pendingIntent;
            this.expiresAt = fence.expirationDuration < 0
                    ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.expirationDuration;
        }
    }

    /** An android.location.LocationListener that only wants the fixes. */
    private abstract static class FixListener implements android.location.LocationListener {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }

    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener connectionFailedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<AddedGeofence> geofences = new ArrayList<AddedGeofence>();
    private LocationManager locationManager;
    private boolean connecting;
    private boolean connected;
    private FixListener updatesListener;

    private final FixListener geofenceWatcher = new FixListener() {
        @Override
        public void onLocationChanged(Location location) {
            checkGeofences(location);
        }
    };

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
                          OnConnectionFailedListener connectionFailedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.connectionFailedListener = connectionFailedListener;
    }

    @Override
    public void connect() {
        if (connecting || connected) {
            return;
        }
        connecting = true;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connecting) {
                    return; // disconnected before the connection came up
                }
                connecting = false;
                locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                if (locationManager == null) {
                    connectionFailedListener.onConnectionFailed(
                            new ConnectionResult(ConnectionResult.SERVICE_MISSING, null));
                    return;
                }
                connected = true;
                locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0, 0,
                        geofenceWatcher, Looper.getMainLooper());
                connectionCallbacks.onConnected(null);
            }
        });
    }

    /** Stops the updates. Like the real client, it does not call onDisconnected. */
    @Override
    public void disconnect() {
        connecting = false;
        if (connected) {
            connected = false;
            locationManager.removeUpdates(geofenceWatcher);
            if (updatesListener != null) {
                locationManager.removeUpdates(updatesListener);
                updatesListener = null;
            }
        }
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    /**
     * Hands the fixes on to the listener, no closer together than the request's fastest interval,
     * starting with the last known fix. A later call replaces the earlier listener.
     */
    public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
        checkConnected();
        if (updatesListener != null) {
            locationManager.removeUpdates(updatesListener);
        }
        final FixListener forwarder = new FixListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        updatesListener = forwarder;
        locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                request.getFastestInterval(), 0, forwarder, Looper.getMainLooper());

        final Location last = lastKnownLocation();
        if (last != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (updatesListener == forwarder) {
                        listener.onLocationChanged(last);
                    }
                }
            });
        }
    }

    /** Adds the geofences (one with a request id already added replaces it) and checks them against the last known fix. */
    public void addGeofences(List<Geofence> geofenceList, PendingIntent pendingIntent,
                             final OnAddGeofencesResultListener listener) {
        checkConnected();
        final String[] ids = new String[geofenceList.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = geofenceList.get(i).getRequestId();
        }

        final int status;
        if (geofences.size() + geofenceList.size() > MAX_GEOFENCES) {
            status = LocationStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES;
        } else {
            status = LocationStatusCodes.SUCCESS;
            for (Geofence geofence : geofenceList) {
                Iterator<AddedGeofence> it = geofences.iterator();
                while (it.hasNext()) {
                    if (it.next().fence.requestId.equals(geofence.getRequestId())) {
                        it.remove();
                    }
                }
                geofences.add(new AddedGeofence((CircularGeofence) geofence, pendingIntent));
            }
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAddGeofencesResult(status, ids);
                Location last = lastKnownLocation();
                if (connected && last != null) {
                    checkGeofences(last);
                }
            }
        });
    }

    /** Removes every geofence added with this PendingIntent. */
    public void removeGeofences(final PendingIntent pendingIntent,
                                final OnRemoveGeofencesResultListener listener) {
        checkConnected();
        Iterator<AddedGeofence> it = geofences.iterator();
        while (it.hasNext()) {
            if (it.next().pendingIntent.equals(pendingIntent)) {
                it.remove();
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onRemoveGeofencesByPendingIntentResult(LocationStatusCodes.SUCCESS, pendingIntent);
            }
        });
    }

    public static boolean hasError(Intent intent) {
        return intent.hasExtra(EXTRA_ERROR_CODE);
    }

    public static int getErrorCode(Intent intent) {
        return intent.getIntExtra(EXTRA_ERROR_CODE, -1);
    }

    public static int getGeofenceTransition(Intent intent) {
        return intent.getIntExtra(EXTRA_TRANSITION, -1);
    }

    /** The geofences named in the intent, with their request ids only; empty when there are none. */
    public static List<Geofence> getTriggeringGeofences(Intent intent) {
        List<Geofence> result = new ArrayList<Geofence>();
        String[] ids = intent.getStringArrayExtra(EXTRA_TRIGGERING_IDS);
        if (ids != null) {
            for (String id : ids) {
                result.add(new CircularGeofence(id, 0, 0, 0, 0, Geofence.NEVER_EXPIRE));
            }
        }
        return result;
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
        }
    }

    /** The newest last known fix of any provider, or null. */
    private Location lastKnownLocation() {
        Location newest = null;
        for (String provider : locationManager.getAllProviders()) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }

    /** Sends ENTER or EXIT for every geofence whose side this fix changed. */
    private void checkGeofences(Location fix) {
        float[] distance = new float[1];
        for (AddedGeofence added : new ArrayList<AddedGeofence>(geofences)) {
            if (added.expiresAt <= SystemClock.elapsedRealtime()) {
                geofences.remove(added);
                continue;
            }
            Location.distanceBetween(fix.getLatitude(), fix.getLongitude(),
                    added.fence.latitude, added.fence.longitude, distance);
            boolean inside = distance[0] <= added.fence.radius;
            boolean crossed = added.inside == null ? inside : added.inside != inside;
            added.inside = inside;

            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if (crossed && (added.fence.transitionTypes & transition) != 0) {
                Intent fillIn = new Intent();
                fillIn.putExtra(EXTRA_TRANSITION, transition);
                fillIn.putExtra(EXTRA_TRIGGERING_IDS, new String[] {added.fence.requestId});
                try {
                    added.pendingIntent.send(context, 0, fillIn);
                } catch (PendingIntent.CanceledException e) {
                    Log.w("Daldalor", "Geofence PendingIntent was cancelled, dropping " + added.fence.requestId);
                    geofences.remove(added);
                }
            }
        }
    }
}
