package com.daldalor.views;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.DatePicker;

/**
 * Month and year picker for a card's expiry date. It uses the spinner style, whose day column
 * hideDayField removes, and keeps the title that setPermanentTitle gives while the date changes.
 */
public class CustomDatePickerDialog extends DatePickerDialog
{
    private String permanentTitle;

    public CustomDatePickerDialog(Context context, OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        // Day 0 would roll back to the month before, so the day is at least 1.
        super(context, android.R.style.Theme_Holo_Light_Dialog, listener, year, monthOfYear, Math.max(1, dayOfMonth));
        getDatePicker().setCalendarViewShown(false);
    }

    public void hideDayField()
    {
        View dayField = getDatePicker().findViewById(Resources.getSystem().getIdentifier("day", "id", "android"));
        if (dayField != null) {
            dayField.setVisibility(View.GONE);
        }
    }

    public void setPermanentTitle(String title)
    {
        permanentTitle = title;
        setTitle(title);
    }

    @Override
    public void onDateChanged(DatePicker view, int year, int month, int dayOfMonth)
    {
        super.onDateChanged(view, year, month, dayOfMonth);
        if (permanentTitle != null) {
            setTitle(permanentTitle);
        }
    }
}
