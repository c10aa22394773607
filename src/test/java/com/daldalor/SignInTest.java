package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daldalor.activities.MoreActivity;
import com.daldalor.activities.SignInActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.activities.intro.SplashActivity;
import com.daldalor.activities.posting.CreatePostActivity;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;

/**
 * Signing in from an action that asks for it, cancelling, the drawer header, and signing out on
 * More.
 */
public class SignInTest extends AppTest {

    /** Waits for the sign-in screen the activity opens and taps its Facebook button. */
    static SignInActivity signIn(Activity from) {
        // next(from) yields the sign-in activity that from started, and the button is found by its
        // visible text, not by an id.
        SignInActivity signIn = next(from);
        ArrayList<View> button = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches the string against view text across the whole decor view.
        // get(0) throws IndexOutOfBoundsException if nothing matches.
        signIn.getWindow().getDecorView().findViewsWithText(button,
                signIn.getString(R.string.sign_in_with_facebook), View.FIND_VIEWS_WITH_TEXT);
        button.get(0).performClick();
        return signIn;
    }

    /** Waits for the activity to start another one and returns the intent. */
    static Intent started(Activity from) {
        // A one-element array lets the lambda keep the intent it polled, because a lambda may
        // capture only effectively final locals. Each poll takes one intent off the shadow's
        // queue.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Taps a row of the navigation drawer (0 is the header, 4 Profile, 8 More). */
    static void drawerItem(Activity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.navigationDrawerListView);
        // Selecting the row scrolls it into view, and idling the looper lays the list out, so the
        // row has a child view to click.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        // getChildAt counts only laid-out children, so the adapter position is offset by the first
        // visible one. For example, row 8 with row 3 first visible is child 5.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
                list.getItemIdAtPosition(position));
    }

    /** Reads the replacement API directly, e.g. api("fans/u0").getString("city"). */
    static JSONObject api(String path) {
        // Only the response's data object is returned. A connection or parse error becomes an
        // AssertionError, so the test fails with the cause attached.
        try (InputStream in = new URL("http://127.0.0.1:18080/api/v1/" + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("data");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The fan u0's check-in points at ev1, as the API counts them. */
    static int checkInPoints() {
        // Filters the points to event ev1 and reads check_in from the breakdown; a missing
        // check_in key reads as 0.
        return api("fans/u0/points?filter=event_id::ev1").optJSONObject("breakdown").optInt("check_in");
    }

    @Test
    public void signInChecksInAndThePostGoesOn() {
        FanStreamActivity stream = openStream("ev1", false);
        // Zero points before sign-in and 10 after show that signing in checks the fan in at ev1.
        assertEquals(0, checkInPoints());
        stream.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_post));
        SignInActivity signIn = signIn(stream);

        // After sign-in the stream goes on to the post screen the action asked for, and the
        // sign-in screen finishes.
        assertEquals(CreatePostActivity.class.getName(), started(stream).getComponent().getClassName());
        assertTrue(signIn.isFinishing());
        assertEquals("Sam", UserManager.getInstance().currentUser.firstName);
        waitFor(() -> checkInPoints() == 10);

        // Opening the drawer shows the signed-in fan, and its header opens the profile.
        stream.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        View header = ((ListView) stream.findViewById(R.id.navigationDrawerListView)).getChildAt(0);
        assertEquals("Sam Carter", ((TextView) header.findViewById(R.id.nameTextView)).getText().toString());
        ImageView photo = (ImageView) header.findViewById(R.id.profileImageView);
        // The header photo starts as the default Facebook icon, so the wait lasts until another
        // drawable replaces it.
        waitFor(() -> photo.getDrawable() != null
                && shadowOf(photo.getDrawable()).getCreatedFromResId() != R.drawable.com_facebook_profile_default_icon);
        // Row 0 is the header; once signed in, it opens the profile with fan u0 as JSON under
        // kUserData.
        drawerItem(stream, 0);
        assertTrue(started(stream).getStringExtra("kUserData").contains("\"id\":\"u0\""));
    }

    @Test
    public void backCancelsAndTheAskingFilterHearsIt() {
        FanStreamActivity stream = openStream("ev1", false);
        // Navigation item 1, which the sign-out test calls Friends Only, needs a signed-in fan, so
        // choosing it opens sign-in.
        stream.getActionBar().setSelectedNavigationItem(1);
        SignInActivity signIn = next(stream);
        // Back cancels: the filter falls back to item 0, no one is signed in, and the header keeps
        // its Sign In text and default icon, so row 0 opens sign-in again.
        signIn.onBackPressed();

        assertTrue(signIn.isFinishing());
        assertEquals(0, stream.getActionBar().getSelectedNavigationIndex());
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals("Sign In", ((TextView) stream.findViewById(R.id.nameTextView)).getText().toString());
        ImageView photo = (ImageView) stream.findViewById(R.id.profileImageView);
        assertEquals(R.drawable.com_facebook_profile_default_icon, shadowOf(photo.getDrawable()).getCreatedFromResId());
        drawerItem(stream, 0);
        assertEquals(SignInActivity.class.getName(), started(stream).getComponent().getClassName());
    }

    @Test
    public void aTapOnTheTitleGoesBack() {
        FanStreamActivity stream = openStream("ev1", false);
        stream.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_post));
        SignInActivity signIn = next(stream);
        View title = signIn.getActionBar().getCustomView().findViewById(R.id.nameTextView);
        ViewGroup bar = (ViewGroup) title.getParent();
        // A DOWN then an UP one pixel inside the title's top-left corner, in the bar's
        // coordinates, taps the title. That closes sign-in without signing anyone in.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, title.getLeft() + 1, title.getTop() + 1, 0));
        }
        assertTrue(signIn.isFinishing());
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void aRefusedSessionOrProfileLetsNoPostGoOn() throws Exception {
        FanStreamActivity stream = openStream("ev1", false);
        // The shared server is stopped so that port 18080 is free for the refusing server built on
        // each pass.
        server.stop();
        // The API's own refusals, and a session refused with an error object that has no "data".
        String[][] refusals = {{"sessions", "{\"data\":{\"message\":\"No\"}}"},
                {"profile", "{\"data\":{\"message\":\"No\"}}"}, {"sessions", "{\"error\":\"No\"}"}};
        for (String[] refusal : refusals) {
            String refused = refusal[0];
            // An API on the app's address that refuses this one call.
            HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18080), 0);
            refusing.createContext("/", exchange -> {
                // A request whose path ends with the refused name gets a 401 and the refusal body;
                // every other path gets a 200 with token t1.
                boolean refuse = exchange.getRequestURI().getPath().endsWith(refused);
                byte[] body = (refuse ? refusal[1] : "{\"data\":{\"token\":\"t1\"}}").getBytes();
                exchange.sendResponseHeaders(refuse ? 401 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            refusing.start();
            try {
                // Each refusal meets a signed-out fan: a half-made user would count as signed in.
                UserManager.getInstance().currentUser = null;
                stream.onOptionsItemSelected(new RoboMenuItem(R.id.action_create_post));
                SignInActivity signIn = signIn(stream);
                // After sign-in finishes, one more second of looper time gives a late callback the
                // chance to start the post screen. None may appear, and the refused name labels
                // any failure.
                waitFor(signIn::isFinishing);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                assertNull(refused, shadowOf(stream).getNextStartedActivity());
            } finally {
                // stop(0) closes the server at once, so the next pass can bind 18080 again.
                refusing.stop(0);
            }
        }
    }

    @Test
    public void signOutAsksFirstAndTheNextStartFindsNoSignIn() {
        FanStreamActivity stream = openStream("ev1", false);
        // Row 8 opens More; its intent is replayed as a controller so the screen can be paused and
        // resumed.
        drawerItem(stream, 8);
        ActivityController<MoreActivity> more = Robolectric.buildActivity(MoreActivity.class, started(stream)).setup();
        TextView row = (TextView) more.get().findViewById(R.id.signInTextView);
        assertEquals("Sign In", row.getText().toString());
        row.performClick();
        signIn(more.get());
        // Waits for a session token as well as the signed-in flag before More is refreshed.
        waitFor(() -> UserManager.getInstance().isLoggedIn() && UserManager.getInstance().currentUser.sessionToken != null);
        // Pause and resume make More redraw its row, which now reads Sign Out.
        more.pause().resume();
        assertEquals("Sign Out", row.getText().toString());
        more.get().onBackPressed();

        // The stream, left on Friends Only by a signed-in fan, opens More, where the fan signs out.
        stream.getActionBar().setSelectedNavigationItem(1);
        settle();
        // On Friends Only the signed-in fan sees a single entry.
        assertEquals(1, FanStreamEntryManager.getInstance().getEntries().size());
        // The stream is paused by hand while More is open and resumed by hand after it closes.
        new Instrumentation().callActivityOnPause(stream);
        drawerItem(stream, 8);
        more = Robolectric.buildActivity(MoreActivity.class, started(stream)).setup();
        row = (TextView) more.get().findViewById(R.id.signInTextView);
        row.performClick();
        // Signing out first asks with the sign_out_confirmation message. The negative button keeps
        // the fan signed in, and the positive one signs the fan out.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(more.get().getString(R.string.sign_out_confirmation), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(UserManager.getInstance().isLoggedIn());
        row.performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertEquals("Sign In", row.getText().toString());

        // Back on the stream, the filter is All Posts again, with its seven public entries.
        more.get().onBackPressed();
        new Instrumentation().callActivityOnResume(stream);
        settle();
        assertEquals(0, stream.getActionBar().getSelectedNavigationIndex());
        // The list counts 9 rows against the seven entries the comment above gives, two more than
        // the entries.
        assertEquals(9, ((ListView) stream.findViewById(R.id.fanStreamListView)).getCount());

        // A fresh splash start must not bring back the signed-out session; started() waits until
        // the splash has moved on before the check.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        started(splash);
        assertFalse(UserManager.getInstance().isLoggedIn());
    }
}
