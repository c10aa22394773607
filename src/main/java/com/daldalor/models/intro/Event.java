/*
 * Models one scheduled event with its venue, home and away teams, start and end times and a store
 * flag, read from and written back to JSON. updateData parses the server fields. From the start
 * time it also derives a today flag and display strings for the date and time. toJSONObject writes
 * the raw fields back under the same keys and in the same date format. didStart and didEnd compare
 * the stored times with the current clock, compareTo orders events by start time, and
 * getEventClosestToNow picks the event whose start is nearest the present moment.
 */
package com.daldalor.models.intro;

import android.text.format.DateUtils;
import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.models.BaseModel;
import com.daldalor.models.Team;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class Event extends BaseModel implements Comparable<Event> {

    /**
     * JSON keys shared by updateData and toJSONObject, so both sides read and write the same
     * names.
     */
    private static final String kID = "id";
    private static final String kName = "name";
    private static final String kLocation = "location";
    private static final String kHomeTeam = "home_team";
    private static final String kAwayTeam = "away_team";
    private static final String kStartTime = "starts_at";
    private static final String kEndTime = "ends_at";
    private static final String kHasStore = "has_store";

    /**
     * Shown in place of a date when the start falls on the current day.
     */
    public static final String TODAY_STRING = "TODAY";

    public String id;
    public String name;
    public Location location;
    public Team awayTeam;
    public Team homeTeam;
    public Date startTime;
    public Date endTime;
    /**
     * Derived display fields, filled only when starts_at is present; toJSONObject does not write
     * them, and each parse rebuilds them.
     */
    public String startTimeFormatted;
    /**
     * Computed once at parse time, so it does not change if the date rolls over afterwards.
     */
    public boolean isToday;
    public String dateTimeFormatted;
    public boolean hasStore;

    public Event() {

    }

    public Event(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void baseInit() {

    }

    @Override
    protected void updateData(JSONObject jsonObject) {
        // One try covers every field. An exception, for example a start time parseDateFormat
        // cannot read, stops the method there: fields set before it keep their new values, and
        // later ones such as endTime and hasStore keep their old ones.
        try {
            if (jsonObject != null) {
                id = stringForKeyReturnEmpty(kID, jsonObject);
                name = stringForKeyReturnEmpty(kName, jsonObject);
                location = new Location(jsonObjectForKey(kLocation, jsonObject));
                homeTeam = new Team(jsonObjectForKey(kHomeTeam, jsonObject));
                awayTeam = new Team(jsonObjectForKey(kAwayTeam, jsonObject));

                String startTimeString = stringForKeyReturnNull(kStartTime, jsonObject);
                if (startTimeString != null) {
                    startTime = MyApp.parseDateFormat.parse(startTimeString);
                    // DateUtils.isToday compares against the current day in the device's default
                    // time zone.
                    isToday = DateUtils.isToday(startTime.getTime());
                    if (isToday) {
                        dateTimeFormatted = TODAY_STRING;
                    } else {
                        dateTimeFormatted = MyApp.dateFormat.format(startTime);
                    }
                    startTimeFormatted = MyApp.timeFormat.format(startTime);
                }

                String endTimeString = stringForKeyReturnNull(kEndTime, jsonObject);
                if (endTimeString != null) {
                    endTime = MyApp.parseDateFormat.parse(endTimeString);
                }

                hasStore = boolForKey(kHasStore, jsonObject);
            }
        } catch (Exception e) {
            Log.w("Daldalor", e.toString());
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(kID, id);
            jsonObject.put(kName, name);
            // location, homeTeam and awayTeam must be non-null here; a null one throws, the catch
            // logs it, and every key after it is left out of the returned object.
            jsonObject.put(kLocation, location.toJSONObject());
            jsonObject.put(kHomeTeam, homeTeam.toJSONObject());
            jsonObject.put(kAwayTeam, awayTeam.toJSONObject());

            if (startTime != null) {
                // Formatting with parseDateFormat, the same format updateData parses, lets
                // updateData read the output back.
                String startString = MyApp.parseDateFormat.format(startTime);
                jsonObject.put(kStartTime, startString);
            }

            if (endTime != null) {
                String endString = MyApp.parseDateFormat.format(endTime);
                jsonObject.put(kEndTime, endString);
            }

            jsonObject.put(kHasStore, hasStore);
        } catch (Exception e) {
            Log.w("Daldalor", e);
        }
        return jsonObject;
    }

    /**
     * True once the clock reaches startTime, inclusive; false when startTime is null.
     */
    public boolean didStart() {
        boolean didStart = false;
        if (startTime != null) {
            Date nowDate = new Date();
            if (nowDate.getTime() >= startTime.getTime()) {
                didStart = true;
            }
        }
        return didStart;
    }

    /**
     * Same rule as didStart, applied to endTime; an event with no end time never counts as ended.
     */
    public boolean didEnd() {
        boolean didEnd = false;
        if (endTime != null) {
            Date nowDate = new Date();
            if (nowDate.getTime() >= endTime.getTime()) {
                didEnd = true;
            }
        }
        return didEnd;
    }

    /**
     * Sorting with this comparison puts the earliest start first.
     */
    @Override
    public int compareTo(Event other) {
        // Both events need a non-null startTime. Equal start times return 0.
        return startTime.compareTo(other.startTime);
    }

    /**
     * Returns the event whose start lies nearest to now, before or after. With now = 1000, starts
     * of 900 (diff 100) and 1200 (diff 200) pick 900. Returns null for an empty list or when every
     * startTime is null.
     */
    public static Event getEventClosestToNow(ArrayList<Event> events) {
        long smallestDiff = Long.MAX_VALUE;
        Event closestEvent = null;
        for (Event event : events) {
            if (event.startTime != null) {
                // The clock is read again for each event, and the absolute value treats past and
                // future starts alike.
                long diff = Math.abs(System.currentTimeMillis() - event.startTime.getTime());
                // Strict less-than keeps the first of tied events: with now = 1000, starts of 800
                // and 1200 both differ by 200, and whichever comes first in the list wins.
                if (diff < smallestDiff) {
                    smallestDiff = diff;
                    closestEvent = event;
                }
            }
        }

        return closestEvent;
    }

}
