/*
 * Base type for feed row holders: each subclass looks up its views from the row and binds one
 * FanStreamEntry in setUpUI. getTimeString turns a creation date into a localized relative-time
 * string, using the application context's resources.
 */
package com.daldalor.cells;

import android.content.Context;
import android.view.View;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.models.feed.FanStreamEntry;

import java.util.Date;

public abstract class FanStreamCell
{
    public FanStreamCell(View row)
    {

    }
	
    public abstract void setUpUI(FanStreamEntry fanStreamEntry);

    /**
     * Picks the largest unit that fits and truncates: 45,000 ms gives secs_ago with 45, 90,000 ms
     * gives min_ago with 1, and three full days give days_ago with 3.
     */
    public static String getTimeString(Date creationDate)
    {
        Context context = MyApp.getContext();
        // A null date returns this empty string.
        String timeString = "";

        if (creationDate != null)
        {
            long curTime = System.currentTimeMillis();
            long timePassed = curTime - creationDate.getTime();

            // A creation date in the future gives a negative span and also lands in this branch.
            if (timePassed < 30 * 1000)
            {
                timeString = context.getString(R.string.just_now);
            }
            else if (timePassed < 60 * 1000)
            {
                int secondsPassed = (int)(timePassed / 1000);
                timeString = context.getString(secondsPassed == 1 ? R.string.sec_ago : R.string.secs_ago, secondsPassed);
            }
            else if (timePassed < 60 * 60 * 1000)
            {
                int minutesPassed = (int)(timePassed / (1000 * 60));
                timeString = context.getString(minutesPassed == 1 ? R.string.min_ago : R.string.mins_ago, minutesPassed);
            }
            else if (timePassed < 24 * 60 * 60 * 1000)
            {
                int hoursPassed = (int)(timePassed / (1000 * 60 * 60));
                timeString = context.getString(hoursPassed == 1 ? R.string.hour_ago : R.string.hours_ago, hoursPassed);
            }
            else
            {
                int daysPassed = (int)(timePassed / (1000 * 60 * 60 * 24));
                timeString = context.getString(daysPassed == 1 ? R.string.day_ago : R.string.days_ago, daysPassed);
            }
        }

        return timeString;
    }
}
