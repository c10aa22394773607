/*
 * Holds, for the whole process, the event list fetched from the backend, the distinct locations of
 * those events, and the current event that the profile cards read. updateEvents sends a GET to the
 * events endpoint; on a response with a data array it refills events, rebuilds locations, stores
 * them as JSON in SharedPreferences and sorts events by distance to the user. getEvent fetches a
 * single event without touching the list. getCachedLocation reads the stored JSON back to find a
 * location by id, so it works before any fetch in the current run, and results and failures reach
 * callers through the two listener interfaces.
 */
package com.daldalor.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.daldalor.R;
import com.daldalor.MyApp;
import com.daldalor.models.intro.Event;
import com.daldalor.models.intro.Location;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.ResponseListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventsManager {
    /**
     * SharedPreferences key under which the location list is stored as a JSON array string.
     */
    private static final String kCachedLocations = "kCachedEvents";

    /**
     * The same list object for the manager's lifetime; updateEvents clears and refills it, so a
     * list taken from getEvents sees later updates.
     */
    private ArrayList<Event> events = new ArrayList<>();
    /**
     * Null until the first successful updateEvents; replaced by a new list each time.
     */
    private ArrayList<Location> locations;
    /**
     * Assigned by other code; the profile fragments read its id and homeTeam.
     */
    public Event currentEvent;

    private EventsManager() {}

    /**
     * The instance is created when the holder class is first initialized, on the first call here.
     */
    public static synchronized EventsManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper {
        private static final EventsManager INSTANCE = new EventsManager();
    }

    public ArrayList<Event> getEvents() {
        return events;
    }

    public ArrayList<Location> getLocations() {
        return locations;
    }

    public void updateEvents() {
        updateEvents(null);
    }

    public void updateEvents(final EventsUpdateListener listener) {
        // Create API url
        String url = String.format("%sevents", MyApp.getContext().getString(R.string.api_url));

        // Build request
        GETRequest request = new GETRequest(url, new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                // A null or empty body counts as failure; a body that fails to parse or lacks
                // "data" still reaches didUpdateEvents below.
                if (responseBody != null && !responseBody.equals("")) {
                    try {
                        // Wrap response in JSON object
                        JSONObject json = new JSONObject(responseBody);

                        // Extract data array
                        if (json.has("data")) {
                            JSONArray jsonArray = json.getJSONArray("data");

                            // Replace the events with the fetched ones
                            events.clear();
                            for (int i=0; i<jsonArray.length(); i++) {
                                JSONObject eventJSON = jsonArray.getJSONObject(i);
                                Event event = new Event(eventJSON);

                                // Add it to the list
                                events.add(event);
                            }

                            // Extract locations
                            locations = new ArrayList<>();
                            for(Event event:events) {
                                // contains relies on Location.equals, so duplicates are dropped
                                // only as far as that method defines equality.
                                if (!locations.contains(event.location)) {
                                    locations.add(event.location);
                                }
                            }

                            // Cache locations
                            cacheLocations();

                            // Keep the map's order: it shows this list sorted by distance
                            updateDistanceToLocations();
                        }
                    } catch (Exception e) {
                        Log.w("Daldalor", e);
                    }

                    // Let the listener know the events were updated
                    if (listener != null) {
                        // Also reached after the catch above, so a parse failure is reported as an
                        // update.
                        listener.didUpdateEvents();
                    }
                } else {
                    // Response body was null or empty
                    if (listener != null) {
                        listener.errorUpdatingEvents();
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                // Error request to backend
                if (listener != null) {
                    listener.errorUpdatingEvents();
                }
            }
        });

        request.execute();
    }

    public void getEvent(String eventId, final EventReceivedListener listener) {
        // Create API url
        String url = String.format("%sevents/%s", MyApp.getContext().getString(R.string.api_url), eventId);

        // Build request
        GETRequest request = new GETRequest(url, new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                // Stays null if the body lacks "data" or parsing throws; the listener then gets
                // didReceiveEvent(null) rather than the error callback.
                Event event = null;

                if (responseBody != null && !responseBody.equals("")) {
                    try {
                        // Wrap response in JSON object
                        JSONObject json = new JSONObject(responseBody);

                        // Extract data
                        if (json.has("data")) {
                            JSONObject eventJson = json.getJSONObject("data");
                            event = new Event(eventJson);
                        }
                    } catch (Exception e) {
                        Log.w("Daldalor", e);
                    }

                    // Pass the received event to the listener
                    if (listener != null) {
                        listener.didReceiveEvent(event);
                    }
                } else {
                    // Response body was null or empty
                    if (listener != null) {
                        listener.errorReceivingEvent();
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                // Error request to backend
                if (listener != null) {
                    listener.errorReceivingEvent();
                }
            }
        });

        request.execute();
    }

    /**
     * Each event's location recomputes its distance before the sort, so a location shared by
     * several events is updated once per event.
     */
    public void updateDistanceToLocations() {
        for (Event event:events) {
            event.location.updateDistanceToUser();
        }
        sortEventsByDistance(events);
    }

    private void sortEventsByDistance(ArrayList<Event> events) {
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event event, Event event2) {
                // Sorts in ascending order: distances 2.0 and 0.5 compare as 1, putting the 0.5
                // event first; equal distances return 0, and since Collections.sort is stable they
                // keep their order.
                return   event.location.distanceToUser > event2.location.distanceToUser ? 1 :
                        (event.location.distanceToUser < event2.location.distanceToUser ) ? -1 : 0 ;
            }
        });
    }

    /**
     * Replaces the whole stored array with the current locations; apply writes in the background.
     */
    private void cacheLocations() {
        JSONArray jsonArray = new JSONArray();
        for (Location location:locations) {
            jsonArray.put(location.toJSONObject());
        }
        SharedPreferences prefs = MyApp.getContext().getSharedPreferences("com.android.daldalor", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(kCachedLocations, jsonArray.toString());
            editor.apply();
        }
    }

    /**
     * Parses the stored array on every call and returns the first location whose id matches, or
     * null if nothing is stored, nothing matches, or the JSON cannot be read.
     */
    public Location getCachedLocation(Context context, String locationId) {
        SharedPreferences prefs = context.getSharedPreferences("com.android.daldalor", Context.MODE_PRIVATE);
        if (prefs != null) {
            String cachedLocations = prefs.getString(kCachedLocations, null);
            if (cachedLocations != null) {
                try {
                    JSONArray jsonArray = new JSONArray(cachedLocations);
                    int len = jsonArray.length();
                    for (int i = 0; i < len; i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        Location location = new Location(jsonObject);
                        if (location.locationId.equals(locationId)) {
                            return location;
                        }
                    }
                } catch (JSONException e) {
                    Log.w("Daldalor", e);
                }
            }
        }
        return null;
    }

    public interface EventsUpdateListener {
        void didUpdateEvents();
        void errorUpdatingEvents();
    }

    public interface EventReceivedListener {
        void didReceiveEvent(Event event);
        void errorReceivingEvent();
    }
}
