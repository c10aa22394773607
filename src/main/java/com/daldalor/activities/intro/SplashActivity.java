package com.daldalor.activities.intro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.activities.BaseActivity;
import com.daldalor.activities.ThanksForComingActivity;
import com.daldalor.activities.WelcomeActivity;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.EventsManager.EventReceivedListener;
import com.daldalor.managers.EventsManager.EventsUpdateListener;
import com.daldalor.managers.UserLocationManager;
import com.daldalor.managers.UserManager;
import com.daldalor.managers.UserManager.UserCreationListener;
import com.daldalor.models.intro.Event;
import com.google.android.gms.location.Geofence;

/**
 * This activity will be the first item shown in the app.
 * 
 * It displays the splash layout and waits for at least 1.5 seconds before
 * launching either the welcome or thanks for coming screen (when opened by a
 * geofence), the first time tutorial, or the map.
 */
public class SplashActivity extends BaseActivity
{
	private static final String				TUTORIAL_SHOWN_KEY	= "TUTORIAL_SHOWN";
	private static final int				SPLASH_SCREEN_DURATION_MINIMUM	= 1500;	// 1.5
																				// seconds

	private String							geofenceLocationId;
	private int								geofenceTransitionType;
	private String							geofenceEventId;

	private long							splashScreenStartTime;
	private final Runnable					finishSplashRunnable	= new Runnable()
																	{
																		@Override
																		public void run()
																		{
																			finishSplashScreen();
																		}
																	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// Taken before any network work starts, so the elapsed time checked in eventsReceived
		// includes the login and the events fetch.
		splashScreenStartTime = System.currentTimeMillis();

		Bundle extras = getIntent().getExtras();
		if (extras != null)
		{
			// When the extras are absent, the location ID stays null and the transition type stays
			// 0, which is neither GEOFENCE_TRANSITION_ENTER nor GEOFENCE_TRANSITION_EXIT, so
			// finishSplashScreen takes the tutorial or map branch.
			geofenceLocationId = extras.getString("kGeofenceLocationId", null);
			geofenceTransitionType = extras.getInt("kGeofenceTransitionType", 0);
			geofenceEventId = extras.getString("kGeofenceEventId", null);
		}

		// Make sure we have internet connectivity
		// If we do, login to the account, and get list of events
		if (MyApp.isConnectedToInternetWithAlert(this))
		{
			UserManager.getInstance().openFacebookSessionIfPossible(new UserCreationListener()
				{
					@Override
					public void didLogin(boolean success)
					{
						EventsManager.getInstance().updateEvents(new EventsUpdateListener()
							{
								@Override
								public void didUpdateEvents()
								{
									// GPS tracking starts whether or not the fetch succeeds, and
									// the failure path still moves on to the next screen.
									startGpsTracking();
									Log.d("Daldalor", "Retrieved Events");
									eventsReceived();
								}

								@Override
								public void errorUpdatingEvents()
								{
									Log.w("Daldalor", "Failed to retrieve events");
									startGpsTracking();
									eventsReceived();
								}
							});
					}
				});
		}
		else
		{
			// If we don't have internet connectivity, wait for 1.5 seconds, and
			// then go to next activity.
			Handler handler = new Handler();
			// This path never reaches eventsReceived. Nothing has been waited for yet, so the full
			// minimum is used as the delay.
			handler.postDelayed(finishSplashRunnable, SPLASH_SCREEN_DURATION_MINIMUM);

			// Still start gps tracking
			startGpsTracking();
		}

		// Make sure current event is null
		EventsManager.getInstance().currentEvent = null;
	}

	/**
	 * Start the GPS tracking service of the phone.
	 */
	private void startGpsTracking()
	{
		// Start gps tracking
		if (!UserLocationManager.getInstance().isConnected())
		{
			// This guard keeps a second connect from being issued when the splash runs again while
			// the client is already connected.
			UserLocationManager.getInstance().connectLocationClient();
		}
	}

	/**
	 * Called when the events list has been updated, or there was an error. Make
	 * sure at least 1.5 seconds have passed, and then go to next activity.
	 */
	private void eventsReceived()
	{
		long currentTime = System.currentTimeMillis();
		long elapsedTime = currentTime - splashScreenStartTime;
		// Worked example: login and fetch take 400 ms, so the runnable is posted for 1100 ms. If
		// they take 2000 ms, the next screen opens immediately.
		if (elapsedTime < SPLASH_SCREEN_DURATION_MINIMUM)
		{
			long waitTime = SPLASH_SCREEN_DURATION_MINIMUM - elapsedTime;
			Handler handler = new Handler();
			handler.postDelayed(finishSplashRunnable, waitTime);
		}
		else
		{
			finishSplashScreen();
		}
	}

	/**
	 * If this activity was shown by a geofence, we should show the appropriate
	 * activity based on whether they entered or exited the venue.
	 * 
	 * Otherwise, if this is the first time the user has opened the app, show
	 * the tutorial. If it isn't, show the map screen.
	 */
	private void finishSplashScreen()
	{
		// If this activity was shown by a geofence, there will be some location
		// information
		// put into this intent.
		if (geofenceLocationId != null && geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_ENTER)
		{
			// If we have a location ID, we entered the geofence region. Bring
			// them to the welcome screen.
			launchEnterOrExitActivity(WelcomeActivity.class);
		}
		else if (geofenceLocationId != null && geofenceTransitionType == Geofence.GEOFENCE_TRANSITION_EXIT)
		{
			// If we have a location ID and the user is exiting the geofence,
			// bring them to the thanks for coming screen.
			launchEnterOrExitActivity(ThanksForComingActivity.class);
		}
		else
		{
			// Check if this is the first time the app was opened or not.
			// Either show the tutorial, or show the map. If the user has
			// already seen the tutorial, show the map.
			SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
			// getPreferences is private to this activity, so the flag lives only in
			// SplashActivity's preference file. A missing key reads as false and is treated as a
			// first launch.
			boolean tutorialShown = sharedPref.getBoolean(TUTORIAL_SHOWN_KEY, false);

			if (tutorialShown)
			{
				// The user has already seen the tutorial
				// Bring them right to the map
				Intent intent = new Intent(getApplicationContext(), MapActivity.class);
				launchNextActivity(intent);
			}
			else
			{
				// The user has not yet seen the tutorial
				// Bring them to the tutorial
				Intent intent = new Intent(getApplicationContext(), TutorialActivity.class);
				launchNextActivity(intent);

				// Record in shared prefs that they have now seen the
				// tutorial
				SharedPreferences.Editor editor = sharedPref.edit();
				// The flag is written after the tutorial is launched. commit() writes
				// synchronously, so the tutorial is marked as shown even if the user leaves it
				// right away.
				editor.putBoolean(TUTORIAL_SHOWN_KEY, true);
				editor.commit();
			}
		}
	}

	/**
	 * Start the next activity, and perform a fade transition. Also call finish
	 * on this activity.
	 */
	private void launchNextActivity(Intent intent)
	{
		startActivity(intent);

		// Fade into the next activity, and fade out of this splash activity
		finish();
		// Called after startActivity and finish so the fade replaces the default animation for
		// this switch.
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	/**
	 * Launches either the welcome activity or the thanks for coming activity.
	 * 
	 * This is necessary, because we have to get the event information before
	 * launching the activity.
	 */
	private void launchEnterOrExitActivity(final Class<?> cls)
	{
		// Every outcome ends in a launch. A null event or an error falls back to the map, so the
		// splash never stays open.
		EventsManager.getInstance().getEvent(geofenceEventId, new EventReceivedListener()
			{
				@Override
				public void didReceiveEvent(Event event)
				{
					if (event != null)
					{
						Intent intent = new Intent(getApplicationContext(), cls);
						// The event travels as a JSON string under "kEventData". The receiving
						// activity has to parse it back from that key.
						intent.putExtra("kEventData", event.toJSONObject().toString());

						launchNextActivity(intent);
					}
					else
					{
						// Event is null, fall back to the map
						Intent intent = new Intent(getApplicationContext(), MapActivity.class);
						launchNextActivity(intent);
					}
				}

				@Override
				public void errorReceivingEvent()
				{
					// Error getting event, fall back to the map
					Intent intent = new Intent(getApplicationContext(), MapActivity.class);
					launchNextActivity(intent);
				}
			});
	}
}
