/*
 * Displays one event row with two team names, optional team logos loaded by Picasso, and date and
 * time texts. The date is bolded and a marker icon is shown when the date text is exactly TODAY.
 * Construction inflates the layout and computes the logo size once. Callers then fill the row
 * through setTeamInfo and setDateAndTime, which can be called again to reuse the view for another
 * event.
 */
package com.daldalor.views;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.utilities.BitmapUtils;
import com.squareup.picasso.Picasso;

public class EventRelativeLayout extends RelativeLayout
{
    private static final int TEAM_ICON_SIZE_DP = 20;

    private Context context;
    private TextView team1TextView;
    private TextView team2TextView;
    private ImageView team1ImageView;
    private ImageView team2ImageView;
    private TextView eventDateTextView;
    private TextView eventTimeTextView;
    private ImageView todayIconImageView;

    private int imageSize;

    public EventRelativeLayout(Context context) {
        super(context);
        init(context);
    }

    public EventRelativeLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init(context);
    }

    public EventRelativeLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        this.context = context;
        // Converts 20 dp to pixels for this screen's density; the result is used as both the width
        // and the height of each logo.
        this.imageSize = BitmapUtils.dpToPx(context, TEAM_ICON_SIZE_DP);
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.layout_event, this, true);

        team1TextView = (TextView)view.findViewById(R.id.team1TextView);
        team2TextView = (TextView)view.findViewById(R.id.team2TextView);
        team1ImageView = (ImageView)view.findViewById(R.id.team1ImageView);
        team2ImageView = (ImageView)view.findViewById(R.id.team2ImageView);
        eventDateTextView = (TextView)view.findViewById(R.id.eventDateTextView);
        eventTimeTextView = (TextView)view.findViewById(R.id.eventTimeTextView);
        todayIconImageView = (ImageView)view.findViewById(R.id.todayIconImageView);
    }

    //region Setters

    public void setTeamInfo(String team1Name, String team2Name, String team1ResourceImage, String team2ResourceImage)
    {
        team1TextView.setText(team1Name);
        team2TextView.setText(team2Name);
        // An empty string skips loading and leaves the view's current image in place; a null
        // string throws on isEmpty.
        if (!team1ResourceImage.isEmpty())
        {
            // Picasso loads the image asynchronously and scales it to an imageSize-by-imageSize
            // square before setting it on the view.
            Picasso.with(context).load(team1ResourceImage).resize(imageSize, imageSize).into(team1ImageView);
        }
        if (!team2ResourceImage.isEmpty())
        {
            Picasso.with(context).load(team2ResourceImage).resize(imageSize, imageSize).into(team2ImageView);
        }
    }

    public void setDateAndTime(String dateText, String timeText)
    {
        eventDateTextView.setText(dateText);
        eventTimeTextView.setText(timeText);

        // Requires an exact, case-sensitive match; a null date text throws here, after setText has
        // already run.
        if (dateText.equals("TODAY"))
        {
            eventDateTextView.setTypeface(eventDateTextView.getTypeface(), Typeface.BOLD);
            todayIconImageView.setVisibility(View.VISIBLE);
        }
        else
        {
            // setTypeface with style NORMAL keeps an already bold typeface as it is, so a non-bold
            // face is first derived with Typeface.create to undo the bold set for a TODAY row.
            eventDateTextView.setTypeface(Typeface.create(eventDateTextView.getTypeface(), Typeface.NORMAL), Typeface.NORMAL);
            // INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
            // between today and other dates.
            todayIconImageView.setVisibility(View.INVISIBLE);
        }
    }

    //endregion
}
