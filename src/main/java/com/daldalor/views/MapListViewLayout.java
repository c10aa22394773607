/*
 * Shows EventsManager's events in a list and lets the user enter an event from it. Entry is
 * allowed only when GeofenceManager reports a current location whose id matches the event's
 * location and the current time lies between the event's start and end. A qualifying tap starts
 * WelcomeActivity with the event as JSON and, when the hosting context is a MapActivity, stores
 * that activity in a static WelcomeActivity field. Any other tap shows a centered toast naming the
 * condition that failed. refreshUI builds the adapter once; later calls only notify it and do not
 * fetch the events again.
 */
package com.daldalor.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.daldalor.R;
import com.daldalor.activities.WelcomeActivity;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.adapters.EventsArrayAdapter;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.GeofenceManager;
import com.daldalor.models.intro.Event;

import java.util.ArrayList;
import java.util.Date;

public class MapListViewLayout extends RelativeLayout
{
    private Context context;
    private ListView listView;
    private EventsArrayAdapter adapter;

    public MapListViewLayout(Context context) {
        super(context);
        init(context);
    }

    public MapListViewLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public MapListViewLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_map_list, this, true);

        this.context = context;

        listView = (ListView)view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                if (view.getParent() == listView)
                {
                    // The row position indexes a fresh getEvents() result, so that list must be in
                    // the same order as the one the adapter was built with.
                    Event event = EventsManager.getInstance().getEvents().get(position);
                    // A null current location counts as not being at the event, and the null check
                    // short-circuits before locationId is read.
                    boolean userIsAtEvent = GeofenceManager.getInstance().currentLocation != null &&
                            event.location.locationId.equals(GeofenceManager.getInstance().currentLocation.locationId);

                    if (userIsAtEvent)
                    {
                        long now = new Date().getTime();
                        // Both ends are inclusive: for an event running from 1000 to 5000 ms, taps
                        // at exactly 1000 or 5000 pass, while a tap at 5001 does not.
                        boolean eventIsLive = now >= event.startTime.getTime() && now <= event.endTime.getTime();

                        if (eventIsLive)
                        {
                            Intent intent = new Intent(MapListViewLayout.this.context, WelcomeActivity.class);
                            intent.putExtra("kEventData", event.toJSONObject().toString());
                            MapListViewLayout.this.context.startActivity(intent);

                            if (MapListViewLayout.this.context instanceof MapActivity)
                            {
                                // Set only when the host is a MapActivity; otherwise the static
                                // field keeps whatever value it had before.
                                WelcomeActivity.mapActivityToClose = (MapActivity)MapListViewLayout.this.context;
                            }
                        }
                        else
                        {
                            // Reached when the user is at the event's location but outside its
                            // time window.
                            String text = getResources().getString(R.string.must_be_live);
                            int length = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(MapListViewLayout.this.context, text, length);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                    else
                    {
                        // Reached when there is no known location or it is a different location,
                        // whatever the time.
                        String text = getResources().getString(R.string.must_be_at_location);
                        int length = Toast.LENGTH_LONG;
                        Toast toast = Toast.makeText(MapListViewLayout.this.context, text, length);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        });

        // Set up the adapter, etc
        refreshUI();
    }

    //region Data methods

    public void refreshUI()
    {
        // The first call, made from init, builds the adapter over the events list as it is at that
        // moment.
        if (adapter == null)
        {
            ArrayList<Event> events = EventsManager.getInstance().getEvents();
            adapter = new EventsArrayAdapter(context, R.layout.cell_location, events);
            listView.setAdapter(adapter);
        }
        else
        {
            adapter.notifyDataSetChanged();
        }
    }

    //endregion
}
