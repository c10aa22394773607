/*
 * Drives, with Robolectric, the screen shown after a fan leaves the venue of a live event.
 * openFromExitNotification starts Splash with the geofence extras of an exit from loc1 during ev1
 * and takes the activity Splash opens next. It then plants a current event and an uploaded post,
 * and assertBackAtTheMap checks that leaving the screen went to the map and wiped both. The second
 * test checks that a screen opened while the app is at an ended event restarts at Splash.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daldalor.activities.MoreActivity;
import com.daldalor.activities.ThanksForComingActivity;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.activities.intro.SplashActivity;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.GeofenceManager;
import com.daldalor.models.intro.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Thanks for coming: shows the event that ended for the user; a tap or back goes on to the map. */
public class ThanksForComingTest extends AppTest {

    /** Opens Splash as the exit notification of the live event at Harbor Stadium does. */
    static ThanksForComingActivity openFromExitNotification() {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName("com.daldalor", SplashActivity.class.getName())
                .putExtra(GeofenceManager.kGeofenceLocationId, "loc1")
                .putExtra(GeofenceManager.kGeofenceTransitionType, 2) // Geofence.GEOFENCE_TRANSITION_EXIT
                .putExtra(GeofenceManager.kGeofenceEventId, "ev1");
        // The state is planted only once the screen is up, so the null and empty checks in
        // assertBackAtTheMap pass only if leaving the screen clears it.
        ThanksForComingActivity thanks = next(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
        // What the fan stream leaves behind
        EventsManager.getInstance().currentEvent = new Event();
        FanStreamEntryManager.getInstance().recentlyUploadedPosts.put("entry", "post");
        return thanks;
    }

    static void assertBackAtTheMap(Activity thanks) {
        Intent map = shadowOf(thanks).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
        // Compared with equals, so the intent must carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, map.getFlags());
        assertTrue(thanks.isFinishing());
        assertNull(EventsManager.getInstance().currentEvent);
        assertTrue(FanStreamEntryManager.getInstance().recentlyUploadedPosts.isEmpty());
    }

    @Test
    public void aTapOrBackReturnsToTheMap() {
        ThanksForComingActivity thanks = openFromExitNotification();
        // These match ev1 in the ApiServer seed: venue loc1 is Harbor Stadium and home team t1 is
        // Harbor City Hawks.
        assertEquals("Harbor Stadium", ((TextView) thanks.findViewById(R.id.stadiumTextView)).getText().toString());
        assertEquals("Harbor City Hawks", ((TextView) thanks.findViewById(R.id.homeTeamTextView)).getText().toString());
        ((ViewGroup) thanks.findViewById(android.R.id.content)).getChildAt(0).performClick();
        assertBackAtTheMap(thanks);

        // A fresh screen with freshly planted state, because the first one is finishing and its
        // state has already been cleared.
        thanks = openFromExitNotification();
        thanks.onBackPressed();
        assertBackAtTheMap(thanks);
    }

    @Test
    public void aScreenShownAfterTheEventEndedStartsOverAtSplash() {
        atEvent("ev0"); // over a week ago
        Activity more = start(new Intent(RuntimeEnvironment.getApplication(), MoreActivity.class));
        Intent splash = shadowOf(more).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());
    }
}
