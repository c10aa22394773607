/*
 * Walks a signed-in fan from the map through the welcome screen of ev1, against the local API
 * server on port 18080, the port ApiServer's main also uses by default. checkInPoints reads the
 * fan's check_in points for ev1 straight from that server, so the test sees 0 before the welcome
 * screen opens and 10 after. Picking the away team must open the fan stream for ev1, record t2 as
 * the user's team and finish both the welcome screen and the map.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalor.activities.WelcomeActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.managers.UserManager;

import org.json.JSONObject;
import org.junit.Test;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Welcome: shows the venue and teams, checks a signed-in user in, and a team pick opens the fan stream. */
public class WelcomeTest extends AppTest {

    /** The server's check-in points of the primary user u0 at the live event ev1. */
    static int checkInPoints() throws Exception {
        try (InputStream in = new URL("http://127.0.0.1:18080/api/v1/fans/u0/points?filter=event_id::ev1").openStream()) {
            JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // The seed checks u0 in at ev0 but not at ev1, so this starts at 0, and one check-in
            // adds CHECK_IN_POINTS, which is 10.
            return json.getJSONObject("data").getJSONObject("breakdown").getInt("check_in");
        }
    }

    @Test
    public void signedInFanChecksInAndPicksATeam() throws Exception {
        // These are loc1's coordinates in the ApiServer seed.
        MapTest.moveTo(40.0, -75.0);
        MapActivity[] map = new MapActivity[1];
        ListView list = MapTest.openMap(map, "loc1");
        boolean[] signedIn = new boolean[1];
        UserManager.getInstance().signInViaFacebook(map[0], success -> signedIn[0] = success);
        waitFor(() -> signedIn[0]);
        assertEquals(0, checkInPoints());

        list.performItemClick(list.getChildAt(0), 0, 0);
        WelcomeActivity welcome = next(map[0]);
        assertEquals("Harbor Stadium", ((TextView) welcome.findViewById(R.id.stadiumTextView)).getText().toString());
        assertEquals("Harbor City Hawks", ((TextView) welcome.findViewById(R.id.homeTeamTextView)).getText().toString());
        assertEquals("River Falls Rockets", ((TextView) welcome.findViewById(R.id.awayTeamTextView)).getText().toString());
        waitFor(() -> {
            try {
                return checkInPoints() == 10;
            } catch (Exception e) {
                // The lambda cannot throw a checked exception, so a failed read fails the test
                // this way instead.
                throw new AssertionError(e);
            }
        });

        // ev1's away team is t2, River Falls Rockets, which is why t2 is the expected selection
        // below.
        welcome.findViewById(R.id.awayTeamRelativeLayout).performClick();
        Intent[] stream = new Intent[1];
        waitFor(() -> (stream[0] = shadowOf(welcome).getNextStartedActivity()) != null);
        assertEquals(FanStreamActivity.class.getName(), stream[0].getComponent().getClassName());
        assertEquals("ev1", new JSONObject(stream[0].getStringExtra("kEventData")).getString("id"));
        assertEquals("t2", UserManager.getInstance().teamSelectedByUser.id);
        assertTrue(welcome.isFinishing() && map[0].isFinishing());
    }
}
