package com.daldalor.managers;

import android.app.Activity;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.daldalor.MyApp;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;

/**
 * Singleton that owns the LocationClient, caches the latest user location and fans location
 * changes and errors out to observers.
 */
public class UserLocationManager implements GooglePlayServicesClient.ConnectionCallbacks,
                                            GooglePlayServicesClient.OnConnectionFailedListener,
                                            LocationListener {
    private static final String LOG_TAG = "UserLocationManager";
    /**
     * Request code passed to the resolution activity, returned to that activity's
     * onActivityResult.
     */
    private static final int CONNECTION_FAILURE_RESOLUTION_REQUEST = 9000;
    /**
     * Updates are requested about every 25 s and accepted no faster than every 10 s, at high
     * accuracy.
     */
    private static final LocationRequest REQUEST = LocationRequest.create()
            .setInterval(25000) //Location Updated Every 25 Seconds
            .setFastestInterval(10000)
            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

    private LocationClient locationClient;
    private Location myLocation;
    private ArrayList<UserLocationObserver> observers = new ArrayList<UserLocationObserver>();


    /**
     * Create the SingletonHelper which contains and static instance of the singleton
     */
    private static class SingletonHelper {
        private static final UserLocationManager INSTANCE = new UserLocationManager();
    }


    private UserLocationManager() {

    }


    /**
     * Returns the singleton instance of the UserLocationManager
     *
     * @return UserLocationManager
     */
    public synchronized static UserLocationManager getInstance() {
        return SingletonHelper.INSTANCE;
    }


    /**
     * Get the user's previous or current location
     *
     * @return Location
     */
    public Location getMyLocation() {
        return myLocation;
    }


    /**
     * If you need to clear the currently stored location pass this.
     */
    public void clearMyLocation() {
        myLocation = null;
    }


    /**
     * Fires a LocationClient connection request. When the connection is established the GeofenceManager
     * will setup all the geofences it needs to setup.
     * This method will try to disconnect an already connected client so you can fire this method
     * to receive a location update after you know the user has gone some distance.
     */
    public void connectLocationClient() {
        setUpLocationClientIfNeeded();
        if (locationClient.isConnected()) {
            // Disconnecting first makes connect trigger a fresh onConnected. That re-requests
            // updates and re-registers all geofences.
            locationClient.disconnect();
        }
        locationClient.connect();
    }


    /**
     * Close the LocationClient connection
     * And Nullifies the LocationClient so that it can be completely recreated later again.
     */
    public void disconnectLocationClient() {
        if (locationClient != null && locationClient.isConnected()) {
            locationClient.disconnect();
            // Only a connected client is discarded. A client that is not connected is kept and
            // reused by the next connect.
            locationClient = null;
        }
    }


    /**
     * Instantiates the location client if needed
     */
    private void setUpLocationClientIfNeeded() {
        if (locationClient == null) {
            locationClient = new LocationClient(MyApp.getContext(), this, this);
        }
    }


    /**
     * Returns whether or not the Location Client is connected
     * If it does not exist this method will return false.
     *
     * @return boolean
     */
    public boolean isConnected() {
        return locationClient != null && locationClient.isConnected();
    }


    /** Connection Callbacks **/
    /**
     * Called when the LocationClient is connected to the Google Play Service
     * @param dataBundle
     */
    @Override
    public void onConnected(Bundle dataBundle) {
        locationClient.requestLocationUpdates(REQUEST, this);

        /**
         * Hand the connected client to the GeofenceManager and register all locations
         * as geofences on every connection.
         */
        GeofenceManager.getInstance().setLocationClient(locationClient);
        GeofenceManager.getInstance().addLocationsAsGeofences();
    }

    @Override
    public void onDisconnected() {
        for (UserLocationObserver o : observers) {
            o.onLocationClientDisconnected();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        if (connectionResult.hasResolution()) {
            try {
                Activity context = MyApp.getInstance().getCurrentActivity();
                // Resolution needs a foreground activity. Without one, observers get the error.
                if (context != null) {
                    Log.d("Daldalor", "Resolving Location Error by Launching Resolution Activity");
                    connectionResult.startResolutionForResult(context, CONNECTION_FAILURE_RESOLUTION_REQUEST);
                } else {
                    Log.d("Daldalor", "Could not attempt to resolve Location Error. CurrentActivity was null.");
                    updateObserversOfLocationError();
                }
            } catch(IntentSender.SendIntentException e) {
                e.printStackTrace();
                updateObserversOfLocationError();
            }
        } else {
            Log.d("Daldalor", "Showing error Toast");
            int errorCode = connectionResult.getErrorCode();
            // The user sees the raw numeric error code.
            Toast.makeText(MyApp.getContext(), "ERROR: " + errorCode, Toast.LENGTH_SHORT).show();
            updateObserversOfLocationError();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        //Only act when the coordinates changed
        if (myLocation == null || myLocation.getLatitude() != location.getLatitude() ||
                myLocation.getLongitude() != location.getLongitude()) {
            // Stored before EventsManager and observers are called, so they read the new location
            // through getMyLocation.
            myLocation = location;
            Log.d("Daldalor", "New User Location: " + location);
            EventsManager.getInstance().updateDistanceToLocations();
            updateObserversOfLocationChange();
        }
    }

    private void updateObserversOfLocationChange() {
        for (UserLocationObserver o : observers) {
            o.onLocationChanged(myLocation);
        }
    }

    private void updateObserversOfLocationError() {
        for (UserLocationObserver o : observers) {
            o.locationErrorOccurred();
        }
    }

    public void addObserver(UserLocationObserver o) {
        // Remove-then-add keeps each observer at most once and moves a re-added one to the end of
        // the notification order.
        observers.remove(o); //Remove it if it exists
        observers.add(o);
    }

    public void removeObserver(UserLocationObserver o) {
        observers.remove(o);
    }

    public interface UserLocationObserver {
        public void onLocationChanged(Location location);
        public void locationErrorOccurred();
        public void onLocationClientDisconnected();
    }

}
