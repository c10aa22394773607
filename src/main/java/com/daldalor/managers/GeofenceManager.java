package com.daldalor.managers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.activities.intro.SplashActivity;
import com.daldalor.models.intro.Event;
import com.daldalor.models.intro.Location;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationStatusCodes;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Broadcast receiver for geofence transitions, and the result listener for adding and removing
 * geofences. One shared instance also holds the LocationClient that registers the geofences.
 */
public class GeofenceManager extends BroadcastReceiver implements LocationClient.OnAddGeofencesResultListener, LocationClient.OnRemoveGeofencesResultListener {
    private static final String LOG_TAG = "GeofenceManager";

    /** Internal Type Definitions **/
    public static final String GEOFENCE_ACTION = "com.android.daldalor.ACTION_RECEIVE_GEOFENCE";
    public static final String kGeofenceEvent = "kGeofenceEvent";
    public static final String kGeofenceTransitionType = "kGeofenceTransitionType";
    public static final String kGeofenceEventId = "kGeofenceEventId";
    public static final String kGeofenceLocationId = "kGeofenceLocationId";

    /** Instance Variables **/
    private static GeofenceManager instance;
    private Context context;
    private PendingIntent geofencePendingIntent;
    private LocationClient locationClient;
    public Location currentLocation; //Set to null if not currently inside geofence


    /**
     * Initialize GeofenceManager Singleton
     */
    public GeofenceManager() {
        // Every construction overwrites the shared instance, so getInstance returns the most
        // recently created GeofenceManager.
        instance = this;
    }


    /**
     * Get the GeofenceManager Instance, initializing it if needed.
     */
    public synchronized static GeofenceManager getInstance() {
        if (instance == null) {
            instance = new GeofenceManager();
        }
        return instance;
    }


    /**
     * Called when a geofence is crossed or changed.
     * This Broadcast Receiver will be called.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Store the context before dispatching. The enter/exit handlers, the notification code and
        // getPushNotifPendingIntent all read this field.
        this.context = context;
        if (LocationClient.hasError(intent)) {
            handleGeofenceError(intent);
        } else {
            handleGeofenceEnterExit(intent);
        }
    }


    /**
     * Keep a reference to the LocationClient required for adding/removing geofences
     *
     * @param locationClient LocationClient
     */
    public void setLocationClient(LocationClient locationClient) {
        this.locationClient = locationClient;
    }


    /**
     * Create the pending intent for the geofence transition broadcasts
     *
     * @return PendingIntent
     */
    public PendingIntent getGeofencePendingIntent() {
        // Built once and reused. removeAllGeofences identifies geofences by this PendingIntent, so
        // it must match the one given to addGeofences.
        if (geofencePendingIntent == null) {
            Intent intent = new Intent(GEOFENCE_ACTION);
            geofencePendingIntent = PendingIntent.getBroadcast(MyApp.getContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return geofencePendingIntent;
    }


    /**
     * Called when the connection to google play services is established.
     *
     * Add all the locations as a geofences.
     */
    public void addLocationsAsGeofences() {
        ArrayList<Location> locations = EventsManager.getInstance().getLocations();
        if (locations != null && locations.size() > 0) {
            // Old geofences are removed before the new ones are added. With a null or empty
            // location list, neither happens and existing geofences stay registered.
            getInstance().removeAllGeofences();

            List<Geofence> geofences = new ArrayList<Geofence>(locations.size());
            for (Location location : locations) {
                Geofence g = location.toGeofence();
                // Locations that produce no geofence are skipped, so the list can be shorter than
                // the location list or empty.
                if (g != null) {
                    geofences.add(g);
                }
            }

            // A list of 100 or more is cut to its first 99 entries. A list of 99 passes unchanged.
            if (geofences.size() >= 100) {
                //Cap the number of geofences registered at once.
                geofences = geofences.subList(0, 99);
            }

            getInstance().addGeofences(geofences);
        }
    }


    /** Adding and Removing Existing Geofences **/

    /**
     * Add list of geofences. Will call default handler for result.
     *
     * @param geofences List of Geofences to add
     */
    private void addGeofences(List<Geofence> geofences) {
        // Both skipped cases only log. Nothing is registered, and onAddGeofencesResult is not
        // called.
        if (geofences.size() == 0) {
            Log.w("Daldalor", "Could not add geofences. There weren't any.");
        } else if (locationClient == null || !locationClient.isConnected()) {
            Log.w("Daldalor", "Could not add geofence. LocationClient was null or not connected.");
        } else {
            Log.d("Daldalor", "Adding Geofences: " + geofences.size());
            // Registration is asynchronous. The outcome arrives in onAddGeofencesResult on this
            // object.
            locationClient.addGeofences(geofences, getGeofencePendingIntent(), this);
        }
    }


    /**
     * Remove all active geofences
     */
    private void removeAllGeofences() {
        if (locationClient == null || !locationClient.isConnected()) {
            Log.w("Daldalor", "Could not remove geofences. LocationClient was null or not connected.");
        } else {
            Log.d("Daldalor", "Removing Geofences");
            // Removes every geofence registered with the shared geofence PendingIntent. The result
            // arrives in onRemoveGeofencesByPendingIntentResult.
            locationClient.removeGeofences(getGeofencePendingIntent(), this);
        }
    }


    /** Handle geofence update and error broadcasts **/

    /**
     * Response to an adding or removing error
     *
     * @param intent PendingIntent from the error
     */
    private void handleGeofenceError(Intent intent) {
        int errorCode = LocationClient.getErrorCode(intent);
        String errorMessage = "Geofencing Error: " + errorCode;
        Log.e("Daldalor", errorMessage);
    }


    /**
     * Find out if we entered or exited the Geofence
     *
     * @param intent PendingIntent from enter/exit
     */
    private void handleGeofenceEnterExit(Intent intent) {
        int geofenceTransition = LocationClient.getGeofenceTransition(intent);
        // Only enter and exit are handled. Any other transition value is logged and ignored.
        if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_ENTER) {
            handleEnterGeofence(intent);
        } else if (geofenceTransition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            handleExitGeofence(intent);
        } else {
            Log.w("Daldalor", "handleGeofenceEnterExit - invalid transition: " + geofenceTransition);
        }
    }


    /**
     * Handles the GeoFence event when entering a Geofence.
     * This will launch a notification
     *
     * @param intent PendingIntent from enter exit
     */
    private void handleEnterGeofence(Intent intent) {
        List<Geofence> geofenceList = LocationClient.getTriggeringGeofences(intent);
        for (Geofence geofence : geofenceList) {
            String geofenceId = geofence.getRequestId();
            Location location = EventsManager.getInstance().getCachedLocation(context, geofenceId);
            // Each triggering geofence sends its own notification. When several fire at once,
            // currentLocation ends as the last one's cached location, which may be null.
            sendLocationPushNotif(location, Geofence.GEOFENCE_TRANSITION_ENTER);

            currentLocation = location;
        }
    }


    /**
     * Handles the GeoFence event when exiting a Geofence.
     * This will launch a notification
     *
     * @param intent PendingIntent from enter exit
     */
    private void handleExitGeofence(Intent intent) {
        List<Geofence> geofenceList = LocationClient.getTriggeringGeofences(intent);
        for (Geofence geofence : geofenceList) {
            String geofenceId = geofence.getRequestId();
            Location location = EventsManager.getInstance().getCachedLocation(context, geofenceId);
            sendLocationPushNotif(location, Geofence.GEOFENCE_TRANSITION_EXIT);

            // Cleared on any exit, whichever geofence triggered it.
            currentLocation = null;
        }
    }


    /**
     * Sends a Push Notification
     *
     * @param location
     */
    private void sendLocationPushNotif(Location location, int transitionType) {
        if (location == null) {
            Log.w("Daldalor", "Location was null. Could not send push notification");
        } else {
            String title = null;
            String message = null;
            if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER) {
                title = "Entered Stadium";
                message = "Welcome to " + location.name;
            } else if (transitionType == Geofence.GEOFENCE_TRANSITION_EXIT) {
                title = "Exited Stadium";
                message = "Thanks for Visiting " + location.name;
            } else {
                Log.w("Daldalor", "Invalid Transition Detected. Will not send push notification.");
                return;
            }

            // The notification is built now but only posted after the event refresh succeeds and a
            // matching event is found.
            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.logo_daldalor_icon)
                    .setContentTitle(title)
                    .setContentText(message);
            final Notification notification = builder.build();
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_VIBRATE;

            /**
             * Get the event that is currently happening at this location
             * If there is more than one event happening, get the first one
             * If there weren't any events happening at this location, it doesn't have to be a huge
             * problem.
             */
            final int finalTransitionType = transitionType;
            final ArrayList<Event> events = new ArrayList<Event>();
            EventsManager.getInstance().updateEvents(new EventsManager.EventsUpdateListener() {
                @Override
                public void didUpdateEvents() {
                    //Add all events that are happening at this location to the events ArrayList
                    for (Event e : EventsManager.getInstance().getEvents()) {
                        // Every event in the list needs a location with a non-null locationId
                        // here.
                        if (e.location.locationId.equals(location.locationId)) {
                            events.add(e);
                        }
                    }

                    Event event = null;
                    if (events.size() > 0) {
                        long currentTime = new Date().getTime();
                        for (Event e : events) {
                            // Entering needs an event in progress, start <= now <= end, inclusive
                            // at both ends. Exiting only needs the event to have started, so an
                            // event that already ended still matches. The first match in getEvents
                            // order wins.
                            boolean matchesWelcomeCriteria = finalTransitionType == Geofence.GEOFENCE_TRANSITION_ENTER && currentTime >= e.startTime.getTime() && currentTime <= e.endTime.getTime();
                            boolean matchesExitCriteria = finalTransitionType == Geofence.GEOFENCE_TRANSITION_EXIT && currentTime >= e.startTime.getTime();

                            if (matchesWelcomeCriteria || matchesExitCriteria) {
                                event = e;
                                break;
                            }
                        }
                    }

                    if (event != null) {
                        notification.contentIntent = getPushNotifPendingIntent(location, event, finalTransitionType);
                        // A fixed id of 0 means each new geofence notification replaces the one
                        // already shown.
                        notificationManager.notify(0, notification);
                    } else {
                        Log.i("Daldalor", "We did not find an event happening at this time for the geofenced location that the user entered");
                    }
                }

                // On a failed refresh, no notification is shown for this transition.
                @Override
                public void errorUpdatingEvents() {
                    //We couldn't fetch the events from our network call. The user will continue
                    //about his/her business and we won't send the push notification
                    Log.w("Daldalor", "Failed to get Info for push notification");
                }
            });
        }
    }


    /**
     * Creates the Pending Intent for PushNotifications
     *
     * @param location Location of Notification
     * @return PendingIntent
     */
    private PendingIntent getPushNotifPendingIntent(Location location, Event event, int transitionType) {
        PendingIntent pendingIntent = null;
        // Returns null when no broadcast has set a context yet.
        if (context != null) {
            Intent intent = new Intent(context, SplashActivity.class);
            // Without both location and event, the intent opens SplashActivity with no geofence
            // extras.
            if (location != null && event != null) {
                intent.putExtra(kGeofenceLocationId, location.locationId);
                intent.putExtra(kGeofenceTransitionType, transitionType);
                intent.putExtra(kGeofenceEventId, event.id);
            } else {
                Log.w("Daldalor", "Event or Location was null. Did not create proper push notification.");
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. An earlier
            // notification's tap therefore opens with the newest extras.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }


    /** LocationClient Geofence Options Callbacks **/

    /**
     * Called when geofences are added.
     */
    @Override
    public void onAddGeofencesResult(int status, String[] geofenceRequestIds) {
        // Results are only logged. A failed add is not retried.
        if (status == LocationStatusCodes.SUCCESS) {
            Log.d("Daldalor", "Successfully Added Geofence");
        } else {
            Log.e("Daldalor", "Error Adding Geofence - Status: " + status);
        }
    }


    @Override
    public void onRemoveGeofencesByRequestIdsResult(int status, String[] geofenceRequestIds) {
        if (status == LocationStatusCodes.SUCCESS) {
            Log.d("Daldalor", "Successfully Removed Geofence");
        } else {
            Log.e("Daldalor", "Error Removing Geofence - Status: " + status);
        }
    }


    @Override
    public void onRemoveGeofencesByPendingIntentResult(int status, PendingIntent requestIntent) {
        if (status == LocationStatusCodes.SUCCESS) {
            Log.d("Daldalor", "Successfully Removed Geofence");
        } else {
            Log.e("Daldalor", "Error Removing Geofence - Status: " + status);
        }
    }
}
