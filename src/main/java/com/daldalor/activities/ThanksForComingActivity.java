/*
 * Shows a closing screen for an event: the stadium name and exit image, plus the home and away
 * team names and logos. All of it is built from an Event passed as JSON in the launching Intent.
 * onCreate parses the Event before filling any view, because every view is filled from it. Leaving
 * the screen by back or by a tap routed to screenClicked takes one exit path. That path clears the
 * current event and fan-stream state held in the singletons and returns to MapActivity.
 */
package com.daldalor.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.intro.MapActivity;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.FanStreamEntryManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.intro.Event;
import com.daldalor.utilities.BitmapUtils;
import com.squareup.picasso.Picasso;

import org.json.JSONObject;

public class ThanksForComingActivity extends BaseActivity {
	
	private TextView stadiumTextView;
	private TextView homeTeamTextView;
	private TextView awayTeamTextView;
	private TextView nextGameTextView;
	
	private ImageView stadiumImageView;
	private ImageView homeTeamImageView;
	private ImageView awayTeamImageView;
	
	private RelativeLayout topRelativeLayout;
	private RelativeLayout bottomRelativeLayout;
	private RelativeLayout homeTeamRelativeLayout;
	private RelativeLayout awayTeamRelativeLayout;
	
    /**
     * Intent extra key holding the event as a JSON string; parseExtras also accepts kGeofenceEvent
     * when this key is absent.
     */
    public static final String kEventData = "kEventData";
    
    private Event event;
    
    /**
     * Logo edge length in dp, converted to pixels by BitmapUtils.dpToPx before the logos are
     * resized.
     */
    private static final int TEAM_LOGO_SIZE_DP = 128;
    
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.activity_thanks_for_coming);
    	
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            parseExtras(extras);
        }
    	
    	stadiumImageView 	= (ImageView) findViewById(R.id.stadiumImageView);
    	topRelativeLayout = (RelativeLayout) findViewById(R.id.orderPayRelaxLayout);
    	bottomRelativeLayout = (RelativeLayout) findViewById(R.id.bottomRelativeLayout);
    	
    	homeTeamRelativeLayout = (RelativeLayout) findViewById(R.id.homeTeamRelativeLayout);
    	awayTeamRelativeLayout = (RelativeLayout) findViewById(R.id.awayTeamRelativeLayout);
    	
    	stadiumTextView  = (TextView) findViewById(R.id.stadiumTextView);
    	homeTeamTextView = (TextView) findViewById(R.id.homeTeamTextView);
    	awayTeamTextView = (TextView) findViewById(R.id.awayTeamTextView);
    	nextGameTextView = (TextView) findViewById(R.id.nextGameTextView);
    	
    	homeTeamImageView = (ImageView) findViewById(R.id.homeTeamImageView);
    	awayTeamImageView = (ImageView) findViewById(R.id.awayTeamImageView);
    	
    	// These texts and the images below come only from the Event parsed above, through its
    	// location and its two teams.
    	stadiumTextView.setText(event.location.name);
    	homeTeamTextView.setText(event.homeTeam.name);
    	awayTeamTextView.setText(event.awayTeam.name);
    	
    	
    	int logoImageSize = BitmapUtils.dpToPx(this, TEAM_LOGO_SIZE_DP);
    	
    	Picasso.with(this).load(event.location.exitImageUrl).into(stadiumImageView);
    	
    	// Logos are loaded only when their URL string is non-empty; otherwise the image views are
    	// left as they are. Both logos are resized to a square of logoImageSize pixels.
    	if(!event.homeTeam.logo.isEmpty()){
        	Picasso.with(this).load(event.homeTeam.logo).resize(logoImageSize, logoImageSize).into(homeTeamImageView);
    	}
    	
    	if(!event.awayTeam.logo.isEmpty()){
        	Picasso.with(this).load(event.awayTeam.logo).resize(logoImageSize, logoImageSize).into(awayTeamImageView);
    	}
    	
    	// Clears the user's team choice held in UserManager once this screen is shown.
    	UserManager.getInstance().teamSelectedByUser = null;
    }
    
    
    @Override
    public void onBackPressed(){
    	// Back does not call super and takes the same exit as a screen tap, so the shared state is
    	// reset on either route.
    	finishThanksForComingScreen();
    }
    
    
    private void parseExtras(Bundle extras) {
    	// kEventData wins when both keys are present. A missing key, or JSON that fails to parse
    	// into an Event, leaves event unset and only logs a warning.
    	String eventData = extras.getString(ThanksForComingActivity.kEventData,
                null);
        if (eventData != null) {
            try {
                JSONObject jsonEvent = new JSONObject(eventData);
                event = new Event(jsonEvent);
            } catch (Exception e) {
                Log.w("Daldalor", e);
            }

        } else {
            String eventString = extras.getString("kGeofenceEvent",
                    null);
            if (eventString != null) {
                try {
                    JSONObject jsonObject = new JSONObject(eventString);
                    event = new Event(jsonObject);
                } catch (Exception e) {
                    Log.w("Daldalor", e);
                }
            }
        }
    }


	private void finishThanksForComingScreen(){
		// Resets the per-event state held by the singletons before returning to the map: the
		// current event, the recently uploaded posts and the active fan challenge.
		EventsManager.getInstance().currentEvent = null;
		FanStreamEntryManager.getInstance().recentlyUploadedPosts.clear();
		FanStreamEntryManager.getInstance().activeFanChallenge = null;
		Intent mapActivityIntent = new Intent(ThanksForComingActivity.this, MapActivity.class);
		// CLEAR_TOP with SINGLE_TOP reuses a MapActivity already on the task stack and closes the
		// activities above it, instead of stacking a new map screen. finish() also covers the case
		// where no MapActivity is on the stack and a new one starts.
		mapActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
	        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(mapActivityIntent);
		finish();
	}
	
	/**
	 * Public with a single View parameter, the signature Android uses for click handlers named in
	 * a layout.
	 */
	public void screenClicked(View view){
		finishThanksForComingScreen();
	}
	

}
