/*
 * Robolectric tests cover the Super Fan leaderboard. They follow the drawer route through sign-in,
 * check the top three on the podium with trophy and place icons, the list of fans from rank 4, the
 * arrows that rotate who stands in the centre, and the empty board. openBoard() starts the board
 * and waits for an expected centre name, text() reads TextViews in a row or an activity, and
 * icon() reads the resource an ImageView's drawable came from. profileOpenedBy() checks that a
 * ProfileActivity was started and returns the fan id from its kUserData JSON.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalor.activities.SignInActivity;
import com.daldalor.activities.SuperFanActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.profile.ProfileActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The Super Fan leaderboard: the podium with its arrows, the list, and a tap on a fan opening that
 * fan's profile.
 */
public class SuperFanTest extends AppTest {

    /** Opens the leaderboard of the current event and waits for its first fan. */
    private static SuperFanActivity openBoard(String centreName) {
        SuperFanActivity board = start(new Intent(RuntimeEnvironment.getApplication(), SuperFanActivity.class));
        // Waiting for a given centre name, not just any view, ensures the fans have arrived from
        // the API.
        waitFor(() -> centreName.equals(text(board, R.id.superFanNameTextView)));
        return board;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(Activity activity, int id) {
        // Searching the decor view lets one lookup serve both activities and list rows.
        return text(activity.getWindow().getDecorView(), id);
    }

    private static int icon(Activity activity, int id) {
        // getCreatedFromResId gives the drawable resource the ImageView shows, so podium places
        // are compared by resource id.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** Waits for the profile screen the activity opens and returns the id of the fan it shows. */
    private static String profileOpenedBy(Activity activity) throws Exception {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(ProfileActivity.class.getName(), started[0].getComponent().getClassName());
        // The id is read from the JSON under kUserData; a missing id throws JSONException.
        return new JSONObject(started[0].getStringExtra("kUserData")).getString("id");
    }

    @Test
    public void drawerOpensBoardAfterSignInAndARowOpensThatFan() throws Exception {
        FanStreamActivity stream = start(PostTest.streamIntent(atEvent("ev1")));
        // Drawer row 3 opens the board but needs sign-in first. facebookSignInButtonClicked is
        // called directly with a null view.
        shadowOf((ListView) stream.findViewById(R.id.navigationDrawerListView)).performItemClick(3);
        SignInActivity signIn = next(stream);
        signIn.facebookSignInButtonClicked(null);
        SuperFanActivity board = next(stream);
        waitFor(() -> "Casey Brooks".equals(text(board, R.id.superFanNameTextView)));
        assertEquals("53 XP", text(board, R.id.superFanXPTextView));
        assertEquals(R.drawable.icon_trophy, icon(board, R.id.fanRankImageView));
        assertEquals(R.drawable.icn_2ndplc, icon(board, R.id.fanRankImageView2));
        assertEquals(R.drawable.icn_3rdplc, icon(board, R.id.fanRankImageView3));
        assertEquals(View.GONE, board.findViewById(R.id.noFansYetLayout).getVisibility());

        // The rest rank from 4; the sign-in's check-in put the user among them.
        ListView list = board.findViewById(R.id.superFanListView);
        // The list has three rows; row 1 is rank 5, so after the podium's three the ranks run from
        // 4 to 6.
        assertEquals(3, list.getCount());
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("5 Sam Carter 15 XP", text(row, R.id.fanRankTextView) + " " + text(row, R.id.fanNameTextView)
                + " " + text(row, R.id.xpTextView));
        // Row 0, rank 4, opens fan u3.
        shadowOf(list).performItemClick(0);
        assertEquals("u3", profileOpenedBy(board));
    }

    @Test
    public void arrowsRotateWhoStandsInTheCentre() throws Exception {
        atEvent("ev1");
        PostTest.signIn();
        SuperFanActivity board = openBoard("Casey Brooks");
        // One right arrow brings Jordan Lee, second at 39 XP, to the centre, and the icons shift
        // with him: 2nd in the centre slot, 3rd in the second slot and the trophy in the third.
        board.findViewById(R.id.rightArrowImageView).performClick();
        assertEquals("Jordan Lee", text(board, R.id.superFanNameTextView));
        assertEquals("39 XP", text(board, R.id.superFanXPTextView));
        assertEquals(R.drawable.icn_2ndplc, icon(board, R.id.fanRankImageView));
        assertEquals(R.drawable.icn_3rdplc, icon(board, R.id.fanRankImageView2));
        assertEquals(R.drawable.icon_trophy, icon(board, R.id.fanRankImageView3));

        // Two left arrows from there reach Morgan Patel in third place, so the three rotate as a
        // cycle; a tap on the centre then opens u4.
        board.findViewById(R.id.leftArrowImageView).performClick();
        board.findViewById(R.id.leftArrowImageView).performClick();
        assertEquals("Morgan Patel", text(board, R.id.superFanNameTextView));
        assertEquals(R.drawable.icn_3rdplc, icon(board, R.id.fanRankImageView));
        board.findViewById(R.id.fanRelativeLayout).performClick();
        assertEquals("u4", profileOpenedBy(board));
    }

    @Test
    public void noFansYetWithThreeOrFewer() {
        // The coming event has no one checked in yet.
        atEvent("ev2");
        PostTest.signIn();
        SuperFanActivity board = start(new Intent(RuntimeEnvironment.getApplication(), SuperFanActivity.class));
        View noFans = board.findViewById(R.id.noFansYetLayout);
        waitFor(() -> noFans.getVisibility() == View.VISIBLE);
        // With no fans, the list is given no adapter at all.
        assertNull(((ListView) board.findViewById(R.id.superFanListView)).getAdapter());

        // The arrows and the empty podium have no one to show.
        board.findViewById(R.id.leftArrowImageView).performClick();
        board.findViewById(R.id.rightArrowImageView).performClick();
        board.findViewById(R.id.fanRelativeLayout).performClick();
        // Neither the arrows nor the centre tap queue a profile start.
        assertNull(shadowOf(board).getNextStartedActivity());
    }
}
