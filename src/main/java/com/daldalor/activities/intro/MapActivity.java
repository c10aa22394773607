package com.daldalor.activities.intro;

import android.location.Location;
import android.os.Bundle;

import com.daldalor.MyApp;
import com.daldalor.activities.BaseActivity;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.EventsManager.EventsUpdateListener;
import com.daldalor.managers.GeofenceManager;
import com.daldalor.managers.UserLocationManager;
import com.daldalor.views.MapListViewLayout;

/**
 * The events screen: lists the events by distance from the user, with a header for each venue.
 * MapListViewLayout holds the list and decides which event may be opened. Each location fix
 * refreshes the list, and each fetch of the events registers the venues as geofences.
 */
public class MapActivity extends BaseActivity implements UserLocationManager.UserLocationObserver
{
	private MapListViewLayout	mapListViewLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		mapListViewLayout = new MapListViewLayout(this);
		setContentView(mapListViewLayout);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		UserLocationManager.getInstance().addObserver(this);
		refreshEvents();
	}

	@Override
	protected void onPause()
	{
		UserLocationManager.getInstance().removeObserver(this);
		super.onPause();
	}

	/**
	 * Shows the cached events at once, then fetches them again.
	 */
	private void refreshEvents()
	{
		MyApp.isGPSEnabledWithAlert(this);
		if (!UserLocationManager.getInstance().isConnected())
		{
			UserLocationManager.getInstance().connectLocationClient();
		}
		mapListViewLayout.refreshUI();

		EventsManager.getInstance().updateEvents(new EventsUpdateListener()
			{
				@Override
				public void didUpdateEvents()
				{
					mapListViewLayout.refreshUI();
					if (UserLocationManager.getInstance().isConnected())
					{
						GeofenceManager.getInstance().addLocationsAsGeofences();
					}
				}

				@Override
				public void errorUpdatingEvents()
				{
					mapListViewLayout.refreshUI();
				}
			});
	}

	@Override
	public void onLocationChanged(Location location)
	{
		mapListViewLayout.refreshUI();
	}

	@Override
	public void locationErrorOccurred()
	{
		// The list keeps the order of its last fetch.
	}

	@Override
	public void onLocationClientDisconnected()
	{
		UserLocationManager.getInstance().connectLocationClient();
	}
}
