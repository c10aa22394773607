/*
 * Launches the app through `SplashActivity` with the launcher intent and follows it to the screen
 * it opens. A first run goes to `TutorialActivity` with `IntroActivity` started over it, and a
 * second launch within the same test goes straight to `MapActivity`, so first-run state outlives
 * the first launch. A Facebook session opened before launching leaves a cached token that Splash
 * turns into a signed-in user. The crash test calls the default uncaught-exception handler
 * directly and then builds a fresh `MapActivity`, which reads the crash flag the handler stored.
 */
package com.daldalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.daldalor.activities.intro.IntroActivity;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.activities.intro.SplashActivity;
import com.daldalor.activities.intro.TutorialActivity;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.UserLocationManager;
import com.daldalor.managers.UserManager;
import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Launching the app: splash, first run with the tutorial under IntroActivity, later runs, the
 * offline path and the restart after a crash.
 */
public class LaunchTest extends AppTest {

    private static Activity launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // `setup()` runs the activity through create, start and resume, so Splash has begun its
        // work before the caller follows it.
        return Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
    }

    /** Launches, and returns the screen Splash opens, checking it waited at least 1.5 s. */
    private static Activity launchAndWait() {
        // Splash times its work by the wall clock and its wait by the looper's, which the tests
        // run apart: together they must cover the 1.5 s.
        long wall = System.currentTimeMillis(), looper = SystemClock.uptimeMillis();
        Activity next = next(launch());
        // Wall and looper time are added because either clock may carry the delay; for example
        // 1000 ms of work plus a 500 ms looper wait just passes.
        assertTrue(System.currentTimeMillis() - wall + SystemClock.uptimeMillis() - looper >= 1500);
        return next;
    }

    @Test
    public void firstRunRestoresSignInAndWalksTheTutorialToTheMap() {
        // An earlier run signed in, which left the Facebook token in its cache.
        new Session(RuntimeEnvironment.getApplication()).openForRead(new Session.OpenRequest(null));
        // With no active session only the token cache remains, so Splash has to restore sign-in
        // from it.
        Session.setActiveSession(null);

        TutorialActivity tutorial = (TutorialActivity) launchAndWait();
        assertNotNull(UserManager.getInstance().currentUser.sessionToken);
        assertEquals("Sam", UserManager.getInstance().currentUser.firstName); // the profile of u0
        // The events were fetched during the splash wait, before the tutorial opened.
        assertFalse(EventsManager.getInstance().getEvents().isEmpty());
        assertTrue(UserLocationManager.getInstance().isConnected());

        // IntroActivity is on top; a tap dismisses it.
        IntroActivity intro = next(tutorial);
        intro.findViewById(R.id.introLayout).performClick();
        assertTrue(intro.isFinishing());

        ViewPager pager = (ViewPager) tutorial.findViewById(R.id.viewPager);
        LinearLayout dots = (LinearLayout) tutorial.findViewById(R.id.pagerDotsLayout);
        View getStarted = tutorial.findViewById(R.id.getStartedLayout);
        // Five pages, one dot each; the last page swaps the dots for the Get Started button.
        assertEquals(5, dots.getChildCount());
        for (int page = 1; page < 4; page++) {
            pager.setCurrentItem(page);
            for (int i = 0; i < 5; i++) {
                // Only the dot at the current page index is on; for page 2, dots 0, 1, 3 and 4 are
                // off and dot 2 is on.
                int dot = i == page ? R.drawable.tutorial_dot_on : R.drawable.tutorial_dot_off;
                assertEquals(dot, shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId());
            }
            assertEquals(View.GONE, getStarted.getVisibility());
        }
        // Page index 4 is the fifth and last page.
        pager.setCurrentItem(4);
        assertEquals(View.GONE, dots.getVisibility());
        assertEquals(View.VISIBLE, getStarted.getVisibility());

        getStarted.performClick();
        assertTrue(next(tutorial) instanceof MapActivity);
        // The tutorial finishes itself so back from the map does not return to it.
        assertTrue(tutorial.isFinishing());
    }

    @Test
    public void laterRunOpensTheMapWithoutSignIn() {
        // The first launch marks the first run as done, so the second launch in the same test
        // skips the tutorial.
        assertTrue(next(launchAndWait()) instanceof IntroActivity);
        assertTrue(launchAndWait() instanceof MapActivity);
        assertFalse(UserManager.getInstance().isLoggedIn());
    }

    @Test
    public void offlineShowsToastThenOpensTheSameScreen() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how the shadow reports the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertTrue(next(launchAndWait()) instanceof IntroActivity);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_no_internet),
                ShadowToast.getTextOfLatestToast());
        assertTrue(launchAndWait() instanceof MapActivity);
        // Being offline does not stop the location manager from connecting.
        assertTrue(UserLocationManager.getInstance().isConnected());
    }

    @Test
    public void crashSignsOutAndRestartsAtSplashOnce() {
        // The cached token makes this launch sign in, so the crash has a session to clear.
        new Session(RuntimeEnvironment.getApplication()).openForRead(new Session.OpenRequest(null));
        Activity intro = next(launchAndWait());
        assertTrue(UserManager.getInstance().isLoggedIn());

        // The handler is invoked directly, as a crash would reach it, without throwing on the test
        // thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
        // The handler records the crash in the default shared preferences under
        // `preference_app_crash`.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(intro)
                .getBoolean(intro.getString(R.string.preference_app_crash), false));

        // The next activity to start sees the flag, signs the user out, removes the cached session
        // and restarts at Splash.
        Activity map = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertFalse(UserManager.getInstance().isLoggedIn());
        assertNull(Session.openActiveSessionFromCache(map));
        Intent restart = shadowOf(map).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());

        // The flag is cleared, so the next activity goes on as usual.
        Activity again = Robolectric.buildActivity(MapActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
