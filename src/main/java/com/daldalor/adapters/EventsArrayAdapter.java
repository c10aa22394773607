/*
 * Shows a list of events, each row with an optional location header plus team and date details in
 * an EventRelativeLayout. getView reuses rows through a Cell holder kept in the row tag. It asks
 * locationHeaderShouldBeVisible whether this event is the first in the list at its location, so
 * consecutive events at one venue show the venue name and distance once, above the first of them.
 */
package com.daldalor.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.models.intro.Event;
import com.daldalor.views.EventRelativeLayout;

import java.util.ArrayList;
import java.util.Locale;

public class EventsArrayAdapter extends ArrayAdapter<Event>{

	private Context context;
	private int layoutResourceId;
	private ArrayList<Event> dataList;

	public EventsArrayAdapter(Context context, int resource, ArrayList<Event> objects) {
		super(context, resource, objects);
        Log.d("Daldalor", "Events size " + objects.size());
		this.context = context;
		this.layoutResourceId = resource;
		this.dataList = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		Cell cell;
		if(row == null) {
	        LayoutInflater inflater = ((Activity)context).getLayoutInflater();
	        row = inflater.inflate(layoutResourceId, parent, false);
	        cell = new Cell();
	        cell.headerRelativeLayout = (RelativeLayout)row.findViewById(R.id.headerRelativeLayout);
	        cell.nameTextView = (TextView)row.findViewById(R.id.nameTextView);
	        cell.distanceTextView = (TextView)row.findViewById(R.id.distanceTextView);
	        cell.currentEventLayout = (EventRelativeLayout)row.findViewById(R.id.currentEventLayout);
	        row.setTag(cell);
		}
		else
		{
			cell = (Cell)row.getTag();
		}

		Event event = dataList.get(position);
		if(event != null) {
			Log.d("Daldalor", "Event name " + event.name);
			// Visibility is set in both branches because a recycled row may still hold the other
			// state.
			if(locationHeaderShouldBeVisible(event)) {
				cell.nameTextView.setText(event.location.name);
				// Locale.US keeps a period as the decimal separator whatever the device locale, so
				// a distance of 2.36 shows as "2.4 mi away".
				cell.distanceTextView.setText(String.format(Locale.US, "%.1f mi away", event.location.distanceToUser));
				cell.headerRelativeLayout.setVisibility(View.VISIBLE);
			}
			else
				cell.headerRelativeLayout.setVisibility(View.GONE);

			cell.currentEventLayout.setTeamInfo(event.awayTeam.name, event.homeTeam.name, event.awayTeam.logo, event.homeTeam.logo);
			cell.currentEventLayout.setDateAndTime(event.dateTimeFormatted, event.startTimeFormatted);
		}
		
		return row;
	}

	/**
	 * Scans from the start and stops at the first non-null event sharing this locationId; the
	 * header shows only if that event is this very object. For events A and B at location 5, then
	 * C at location 7, A and C get headers and B does not. Each call walks the list from the
	 * start, so the cost of a bind grows with the list's length.
	 */
	private boolean locationHeaderShouldBeVisible(Event event) {
		boolean locationShouldBeVisible = false;
		for(Event otherEvent : dataList) {
            if(otherEvent != null && event.location.locationId.equals(otherEvent.location.locationId)) {
            	if(otherEvent == event)
            		locationShouldBeVisible = true;
                break;
			}
		}
		return locationShouldBeVisible;
	}
	
	static class Cell {
		private RelativeLayout headerRelativeLayout;
		private TextView nameTextView;
		private TextView distanceTextView;
		private EventRelativeLayout currentEventLayout;
	}

}
