/*
 * Base for the app's Robolectric tests. Each test gets an ApiServer on port 18080 that is started
 * before it and stopped after it, and then the shared managers and the Facebook session are reset.
 * Static helpers act as a user would: atEvent chooses an event, openStream goes through sign-in
 * and the welcome screen, and signIn uses the Facebook button. waitFor and settle step the main
 * looper and the AsyncTask serial executor until the work is done, failing after 10 s. next and
 * start launch the activities that a screen asked for, since Robolectric only records such
 * requests.
 */
package com.daldalor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.daldalor.activities.SignInActivity;
import com.daldalor.activities.WelcomeActivity;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.GeofenceManager;
import com.daldalor.managers.ProfileManager;
import com.daldalor.managers.UserLocationManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.intro.Event;
import com.facebook.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;

/**
 * Runs the app in Robolectric against a fresh replacement API server, and follows the screens it
 * starts as the system would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected ApiServer server;

    @Before
    public void startServer() {
        server = ApiServer.start(18080);
    }

    @After
    public void resetApp() {
        // The app's singletons outlive a test in Robolectric's sandbox.
        server.stop();
        UserLocationManager.getInstance().disconnectLocationClient();
        UserManager.getInstance().currentUser = null;
        UserManager.getInstance().teamSelectedByUser = null;
        EventsManager.getInstance().currentEvent = null;
        GeofenceManager.getInstance().currentLocation = null;
        // Lists are cleared in place, because the singletons keep the same list objects from test
        // to test.
        FanStreamEntryManager.getInstance().recentlyUploadedPosts.clear();
        Session.setActiveSession(null);
        UserManager.getInstance().clearSignInActivityListener();
        ProfileManager.getInstance().seat = null;
        ProfileManager.getInstance().savedPaymentMethods.clear();
    }

    /** Makes the event current and picks its home team, as Welcome does. */
    public static Event atEvent(String eventId) {
        // A one-element array lets the anonymous listener hand back the result, since captured
        // locals must be effectively final.
        Event[] event = new Event[1];
        EventsManager.getInstance().getEvent(eventId, new EventsManager.EventReceivedListener() {
            public void didReceiveEvent(Event received) {
                event[0] = received;
            }

            // An error leaves event[0] null, so the waitFor below ends in a "timed out"
            // AssertionError instead of returning a null event.
            public void errorReceivingEvent() {
            }
        });
        waitFor(() -> event[0] != null);
        EventsManager.getInstance().currentEvent = event[0];
        // Always picks the home team, as a tap on the home team row does.
        UserManager.getInstance().teamSelectedByUser = event[0].homeTeam;
        return event[0];
    }

    /** Opens the stream as a user does: (signed in from the drawer,) the welcome screen, a team. */
    public static FanStreamActivity openStream(String eventId, boolean signedIn) {
        Event event = atEvent(eventId);
        if (signedIn) {
            // Sign-in happens on its own SignInActivity, before the welcome screen is built.
            signIn(Robolectric.buildActivity(SignInActivity.class).setup().get());
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WelcomeActivity.class)
                .putExtra(WelcomeActivity.kEventData, event.toJSONObject().toString());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
        // The tap makes the welcome screen start the stream. next builds that activity from the
        // recorded intent, and settle lets its first requests finish.
        welcome.findViewById(R.id.homeTeamRelativeLayout).performClick();
        FanStreamActivity stream = next(welcome);
        settle();
        return stream;
    }

    public static void signIn(SignInActivity screen) {
        screen.facebookSignInButtonClicked(null);
        // Sign-in counts as done once the screen finishes itself.
        waitFor(screen::isFinishing);
        settle();
    }

    /** Lets the app's requests (AsyncTasks on the serial executor) and what they start finish. */
    public static void settle() {
        // Each round queues a marker on SERIAL_EXECUTOR, which runs only after every task queued
        // before it, and then idles the looper for 100 ms so their results and anything they
        // posted are handled. Work started from those results needs another round, so four rounds
        // cover chains up to four requests deep.
        for (int i = 0; i < 4; i++) {
            boolean[] done = new boolean[1];
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done[0] = true);
            waitFor(() -> done[0]);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Runs the main looper, letting time pass, until the condition holds (10 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        // The 10 s deadline uses wall-clock time, not the looper's simulated clock.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // idleFor moves Robolectric's clock 100 ms forward and runs the delayed posts that
            // fall due. The short real sleep gives background threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another one, and starts it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) {
        Intent[] started = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so the assignment inside the
        // lambda keeps it for start.
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        return start(started[0]);
    }

    @SuppressWarnings("unchecked")
    public static <T extends Activity> T start(Intent intent) {
        try {
            // The cast is unchecked. If the caller's T differs from the started class, the
            // ClassCastException appears at the call site.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create and resume, and makes
            // it visible.
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
