/*
 * Drives the device in and out of venue geofences and checks what the app posts. `MapTest.moveTo`
 * steps the location between the Harbor Stadium spot, the Summit Arena spot and a point at no
 * venue. `openNotification` polls the shadow notification manager until the expected title
 * appears, then fires the notification's content intent and follows it to the screen it leads to.
 * The second test counts the app's "We did not find an event" log lines instead, since a venue
 * without a live game should post nothing.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.daldalor.activities.ThanksForComingActivity;
import com.daldalor.activities.WelcomeActivity;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.activities.intro.SplashActivity;
import com.daldalor.managers.GeofenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** Venue geofences: entering or leaving a venue posts a notification that opens Welcome or Thanks for coming. */
public class GeofenceTest extends AppTest {

    /** Waits for the geofence notification with this title, and opens it as a tap would. */
    static Activity openNotification(String title) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // A one-element array lets the lambda keep the notification it last read, so the intent
        // can be taken from it once the wait ends.
        Notification[] posted = new Notification[1];
        // Matching the title as well as id 0 keeps this waiting through an older notification with
        // another title, such as "Entered Stadium" while an exit is awaited.
        waitFor(() -> (posted[0] = shadowOf(manager).getNotification(0)) != null
                && title.equals(shadowOf(posted[0]).getContentTitle().toString()));
        // The intent saved in the content PendingIntent is the one a tap on the notification would
        // fire.
        Intent intent = shadowOf(posted[0].contentIntent).getSavedIntent();
        // Clearing what was posted means a later call cannot match a notification left from an
        // earlier move.
        manager.cancelAll();
        Activity splash = start(intent);
        return next(splash);
    }

    @Test
    public void enteringAndLeavingTheVenue() {
        // Starting at a point with no venue means the later move into the stadium is a fresh
        // entry.
        MapTest.moveTo(41.0, -76.0);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        next(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
        // Forgetting the launch's started screens keeps them from being returned by later `next`
        // calls.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        // These coordinates are where the map shows Harbor Stadium 0.0 mi away.
        MapTest.moveTo(40.0, -75.0);
        Activity welcome = openNotification("Entered Stadium");
        assertEquals(WelcomeActivity.class, welcome.getClass());
        assertEquals("Harbor Stadium", ((TextView) welcome.findViewById(R.id.stadiumTextView)).getText().toString());

        MapTest.moveTo(41.0, -76.0);
        Activity thanks = openNotification("Exited Stadium");
        assertEquals(ThanksForComingActivity.class, thanks.getClass());
    }

    @Test
    public void noNotificationAtAVenueWhoseGameHasNotStarted() {
        MapTest.moveTo(41.0, -76.0);
        MapTest.openMap(new MapActivity[1], null);
        // Summit Arena, whose game has not started; the waits confirm the app saw the entry and
        // then the exit.
        MapTest.moveTo(40.1, -75.2);
        waitFor(() -> GeofenceManager.getInstance().currentLocation != null);
        MapTest.moveTo(41.0, -76.0);
        waitFor(() -> GeofenceManager.getInstance().currentLocation == null);
        // Two log lines: one for entering the arena and one for leaving it, each finding no live
        // event.
        waitFor(() -> ShadowLog.getLogsForTag("Daldalor").stream()
                .filter(log -> log.msg.startsWith("We did not find an event")).count() == 2);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(0, shadowOf(manager).size());
    }
}
