/*
 * Describes a venue as a map point with a radius, a name, an id and optional entry and exit image
 * URLs, read from and written to JSON. updateDistanceToUser measures the straight-line distance
 * from the device location held by UserLocationManager to this point and stores it in miles.
 * toGeofence turns the same point, radius and id into a Play services geofence that reports both
 * entering and leaving.
 */
package com.daldalor.models.intro;

import android.util.Log;

import com.daldalor.managers.UserLocationManager;
import com.daldalor.models.BaseModel;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class Location extends BaseModel {

    private static final String kLocationId = "id";
    private static final String kLocationName = "name";
    private static final String kLocationLatitude = "latitude";
    private static final String kLocationLongitude = "longitude";
    private static final String kLocationRadius = "radius";
    private static final String kEntryImage = "entry_image_url";
    private static final String kExitImage = "exit_image_url";

    public LatLng location;
    public double radius;
    public String name;
    public String locationId;
    /**
     * Miles, written only by updateDistanceToUser; it stays 0 until the first successful update.
     */
    public float distanceToUser;

    public boolean userHasEntered;
    public String entryImageUrl;
    public String exitImageUrl;

    public Location() {

    }

    public Location(JSONObject jsonObject) {
        super(jsonObject);
    }

    /**
     * Builds a location with a fixed point, a radius of 20 and a fixed name and id, without any
     * JSON; the image URLs stay null.
     */
    public static Location createFakeLocation() {
        Location location = new Location();
        location.location = new LatLng(40.696982, -73.987808);
        location.radius = 20.0;
        location.name = "Fake Game 1";
        location.locationId = "abcdefghijklmop";
        return location;
    }

    @Override
    protected void baseInit() {
        // Clears only the point and the entered flag; the other fields are not reset here.
        location = null;
        userHasEntered = false;
    }

    public void updateDistanceToUser() {
        android.location.Location userLocation = UserLocationManager.getInstance().getMyLocation();
        // With no known user location, the previous distanceToUser is kept unchanged.
        if (userLocation != null) {
            float distanceMeters;
            float distanceMiles;
            android.location.Location venueLocation = new android.location.Location("");
            // location must be non-null here, or this line throws.
            venueLocation.setLatitude(location.latitude);
            venueLocation.setLongitude(location.longitude);

            distanceMeters = venueLocation.distanceTo(userLocation);
            // distanceTo returns metres, and 1609.34 metres make a mile: 3218.68 m becomes 2.0
            // miles.
            distanceMiles = (float) (distanceMeters / 1609.34);

            distanceToUser = distanceMiles;
        }
    }

    @Override
    protected void updateData(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                // Both coordinates are read before the LatLng is built, so a failure on either
                // leaves the old point and every later field unchanged.
                double latitude = doubleForKey(kLocationLatitude, jsonObject);
                double longitude = doubleForKey(kLocationLongitude, jsonObject);
                location = new LatLng(latitude, longitude);

                radius = doubleForKey(kLocationRadius, jsonObject);
                name = stringForKeyReturnEmpty(kLocationName, jsonObject);
                locationId = stringForKeyReturnEmpty(kLocationId, jsonObject);

                entryImageUrl = stringForKeyReturnNull(kEntryImage, jsonObject);
                exitImageUrl = stringForKeyReturnNull(kExitImage, jsonObject);
            } catch (Exception e) {
                Log.w("Daldalor", e);
            }
        }

    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(kLocationId, locationId);
            jsonObject.put(kLocationName, name);

            // Without a point, the latitude and longitude keys are omitted; the other keys are
            // still written.
            if (location != null) {
                jsonObject.put(kLocationLatitude, location.latitude);
                jsonObject.put(kLocationLongitude, location.longitude);
            }

            jsonObject.put(kLocationRadius, radius);
            jsonObject.put(kEntryImage, entryImageUrl);
            jsonObject.put(kExitImage, exitImageUrl);
        } catch (Exception e) {
            Log.w("Daldalor", e);
        }
        return jsonObject;
    }

    public Geofence toGeofence() {
        Geofence geofence = null;
        
        // Both the id and the point are required; otherwise the method logs and returns null, so
        // callers must check the result.
        if (locationId != null && location != null) {
            // The request id is locationId, which lets a later geofence event be matched to this
            // venue. The double radius is narrowed to float metres, and the fence never expires.
            geofence = new Geofence.Builder()
                    .setRequestId(locationId)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_EXIT | Geofence.GEOFENCE_TRANSITION_ENTER)
                    .setCircularRegion(location.latitude, location.longitude, (float) radius)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .build();
        } else {
            Log.w("Daldalor", "Error converting Location toGeofence");
        }

        return geofence;
    }

}
