package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalor.activities.WelcomeActivity;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.managers.GeofenceManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The map: events by distance with venue headers, and which tap opens the welcome screen. */
public class MapTest extends AppTest {

    /** Sets the device's location, as a new GPS fix 10 s after the last one (closer ones are dropped). */
    static void moveTo(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).simulateLocation(fix);
    }

    /** Opens the map and waits until it lists the server's two coming events, with the user in venueId (null: none). */
    static ListView openMap(MapActivity[] map, String venueId) {
        map[0] = Robolectric.buildActivity(MapActivity.class).setup().get();
        ListView list = map[0].findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2 && (venueId == null
                || GeofenceManager.getInstance().currentLocation != null
                && GeofenceManager.getInstance().currentLocation.locationId.equals(venueId)));
        waitFor(() -> list.getChildCount() == 2);
        return list;
    }

    static String header(ListView list, int position) {
        View row = list.getChildAt(position);
        return row.findViewById(R.id.headerRelativeLayout).getVisibility() == View.VISIBLE
                ? ((TextView) row.findViewById(R.id.nameTextView)).getText() + ", "
                        + ((TextView) row.findViewById(R.id.distanceTextView)).getText() : null;
    }

    @Test
    public void liveEventAtTheVenueOpensWelcome() throws Exception {
        moveTo(40.1, -75.2); // at Summit Arena: its coming game is listed first
        MapActivity[] map = new MapActivity[1];
        ListView list = openMap(map, "loc2");
        assertEquals("Summit Arena, 0.0 mi away", header(list, 0));
        assertEquals("Harbor Stadium, 12.7 mi away", header(list, 1));

        moveTo(41.0, -76.0); // leaves the arena, then enters the stadium
        waitFor(() -> GeofenceManager.getInstance().currentLocation == null);
        moveTo(40.0, -75.0);
        waitFor(() -> GeofenceManager.getInstance().currentLocation != null
                && "Harbor Stadium, 0.0 mi away".equals(header(list, 0)));
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent welcome = shadowOf(map[0]).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());
        assertEquals("ev1", new JSONObject(welcome.getStringExtra("kEventData")).getString("id"));
        assertSame(map[0], WelcomeActivity.mapActivityToClose);
    }

    @Test
    public void tapsThatDoNotOpenWelcome() {
        moveTo(40.1, -75.2);
        MapActivity[] map = new MapActivity[1];
        ListView list = openMap(map, "loc2");
        // Entering the arena fetched the events again, for the notification it found no live game for
        waitFor(() -> ShadowLog.getLogsForTag("Daldalor").stream()
                .anyMatch(log -> log.msg.startsWith("We did not find an event")));
        list.performItemClick(list.getChildAt(0), 0, 0); // tomorrow's game at the arena the user is in
        assertEquals(map[0].getString(R.string.must_be_live), ShadowToast.getTextOfLatestToast());
        list.performItemClick(list.getChildAt(1), 1, 1); // the live game at the stadium
        assertEquals(map[0].getString(R.string.must_be_at_location), ShadowToast.getTextOfLatestToast());

        moveTo(41.0, -76.0); // at no venue
        waitFor(() -> GeofenceManager.getInstance().currentLocation == null);
        ShadowToast.reset();
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(map[0].getString(R.string.must_be_at_location), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(map[0]).getNextStartedActivity());
    }
}
