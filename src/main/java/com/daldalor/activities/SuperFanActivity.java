/*
 * Loads the ranked SuperFan list for the current event and shows it as a three-place podium plus a
 * scrolling list of everyone else. The loaded list is split into two lists. topThreeFans is
 * rotated by the arrow buttons to change which fan sits in the centre, left and right slots.
 * topThreeFansInRankOrder is a fixed copy that setRankIcon uses to keep each fan's trophy or place
 * icon with that fan. Tapping a podium slot or a list row fetches that fan through ProfileManager
 * and opens ProfileActivity, and a failed load closes the screen.
 */
package com.daldalor.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daldalor.R;
import com.daldalor.activities.profile.ProfileActivity;
import com.daldalor.adapters.SuperFanArrayAdapter;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.SuperFanClient;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.ProfileManager;
import com.daldalor.managers.UserManager;
import com.daldalor.models.SuperFan;
import com.daldalor.models.User;
import com.daldalor.utilities.CircleTransform;
import com.daldalor.views.CustomClickTextView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class SuperFanActivity extends NavigationDrawerActivity implements AdapterView.OnItemClickListener{
	
	private TextView superFanNameTextView;
	private TextView superFanXPTextView;	

	private ListView superFanListView;

	private LinearLayout noFansYetLayout;
	
	private ImageView leftArrowImageView;
	private ImageView rightArrowImageView;

	private ImageView fanImageView1;
	private ImageView fanImageView2;
	private ImageView fanImageView3;
	
	private ImageView fanRankImageView1;
	private ImageView fanRankImageView2;
	private ImageView fanRankImageView3;
	
	private RelativeLayout fanRelativeLayout1;
	private RelativeLayout fanRelativeLayout2;
	private RelativeLayout fanRelativeLayout3;
	
    private SuperFanArrayAdapter adapter;
	private ArrayList<SuperFan> superfans;
	
	/**
	 * Fans after the first three, in the same order as the list rows, so a row position indexes
	 * straight into this list.
	 */
	List<SuperFan> theRestOfTheFans;
	/**
	 * Podium order: index 0 is the centre slot, 1 the left and 2 the right; the arrow buttons
	 * rotate it.
	 */
	List<SuperFan> topThreeFans;
	/**
	 * Order as received and never rotated; used only to pick each fan's rank icon.
	 */
	List<SuperFan> topThreeFansInRankOrder;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_super_fan);
    	super.onCreate(savedInstanceState);
    	
    	if(!UserManager.getInstance().isLoggedIn()){
    		showToast("You must be logged in to view SuperFan.");
    		finish();
    	}
    	
    	leftArrowImageView  = (ImageView) findViewById(R.id.leftArrowImageView);
    	rightArrowImageView = (ImageView) findViewById(R.id.rightArrowImageView);
    	
    	fanRelativeLayout1 = (RelativeLayout) findViewById(R.id.fanRelativeLayout);
    	fanRelativeLayout2 = (RelativeLayout) findViewById(R.id.fanRelativeLayout2);
    	fanRelativeLayout3 = (RelativeLayout) findViewById(R.id.fanRelativeLayout3);
    	    	
    	fanImageView1 = (ImageView) findViewById(R.id.fanImageView);
    	fanImageView2 = (ImageView) findViewById(R.id.fanImageView2);
    	fanImageView3 = (ImageView) findViewById(R.id.fanImageView3);
    	
    	fanRankImageView1 = (ImageView) findViewById(R.id.fanRankImageView);
    	fanRankImageView2 = (ImageView) findViewById(R.id.fanRankImageView2);
    	fanRankImageView3 = (ImageView) findViewById(R.id.fanRankImageView3);
    	
    	superFanNameTextView = (TextView) findViewById(R.id.superFanNameTextView);
    	superFanXPTextView = (TextView) findViewById(R.id.superFanXPTextView);
		
		superFanListView = (ListView) findViewById(R.id.superFanListView);
    	
		noFansYetLayout = (LinearLayout) findViewById(R.id.noFansYetLayout);
		
		superFanListView.setOnItemClickListener(this);
		
		fanRelativeLayout1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each slot checks the podium size, since slots can be tapped before the fans
				// arrive or when there are fewer than three. It opens whichever fan currently sits
				// at that index after any rotation.
				if(topThreeFans != null && topThreeFans.size() > 0){
					showProfile(topThreeFans.get(0));
				}
			}
		});

		fanRelativeLayout2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(topThreeFans != null && topThreeFans.size() > 1){
					showProfile(topThreeFans.get(1));
				}
			}
		});

		fanRelativeLayout3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(topThreeFans != null && topThreeFans.size() > 2){
					showProfile(topThreeFans.get(2));
				}
			}
		});
		
    	
    	ActionBar actionBar = getActionBar();
    	if(actionBar!=null){
    		LayoutInflater inflater = LayoutInflater.from(this);
        	View v = inflater.inflate(R.layout.action_bar_title, new RelativeLayout(this));
        	
        	CustomClickTextView actionBarTitleView = (CustomClickTextView)v.findViewById(R.id.nameTextView);
        	actionBarTitleView.setText(getString(R.string.title_action_bar_superfan));
        	
        	actionBar.setCustomView(v);
    	}
    	
    	showProgressDialog("Loading SuperFans");
    	new SuperFanClient(new BaseClient.ClientListener() {
			
			@Override
			public void didExecuteWithResult(Object data) {
				dismissProgressDialog();
				
				// The client's result is cast to a list of SuperFan, taken to be in rank order as
				// the podium and rank icons assume.
				superfans = (ArrayList<SuperFan>) data;
				
				// The first three fans go to the podium, the rest to the list
				if(superfans.size()>3){
					// For more than three fans, seven fans give a podium of fans 0-2 and a list of
					// fans 3-6. The two podium lists are separate copies, so rotating one leaves
					// the other in rank order.
					topThreeFansInRankOrder = new ArrayList<SuperFan>(superfans.subList(0, 3));
					topThreeFans = new ArrayList<SuperFan>(superfans.subList(0, 3));
					// subList is a view over superfans, and the adapter below gets its own copy of
					// it.
					theRestOfTheFans = superfans.subList(3, superfans.size());
					noFansYetLayout.setVisibility(View.GONE);
				} else {
					// With three or fewer fans all of them go on the podium, the list stays empty
					// and the no-fans layout is shown. clone gives each podium list its own copy
					// of superfans.
					topThreeFansInRankOrder = (List<SuperFan>) superfans.clone();
					topThreeFans = (List<SuperFan>) superfans.clone();
					theRestOfTheFans = new ArrayList<SuperFan>();
					noFansYetLayout.setVisibility(View.VISIBLE);
				}
			
				refreshListView();
			}
			
			@Override
			public void didFail() {
				dismissProgressDialog();
				showToast("Could not retrieve SuperFans. Please try again later.");
				// On failure the screen closes rather than showing an empty podium.
				finish();
			}
		}).getSuperfansForEvent(EventsManager.getInstance().currentEvent);
    }
  
    @Override
    public void onResume(){
    	super.onResume();

    	if(adapter!=null){
    		// Redraws the rows on returning to this screen, for example from an opened profile.
    		adapter.notifyDataSetChanged();
    	}
    	
    }
    
    private void refreshListView(){
    	
    	// First load only: with an empty result nothing is drawn and no adapter is created, so a
    	// later call would take this branch again.
    	if(adapter==null){
    		if(superfans.size()!=0){
    			refreshTopThreeFans();
        		adapter = new SuperFanArrayAdapter(this, R.layout.cell_superfan, new ArrayList<SuperFan>(theRestOfTheFans));
            	superFanListView.setAdapter(adapter);
    		}
    	} else {
    		adapter.setDataList(superfans);
    		adapter.notifyDataSetChanged();
    	}
    }
    
    /**
     * Fills the podium from topThreeFans. One fan fills the centre and hides both arrows and both
     * side slots. Two fans fill the centre and left and hide the right slot, and three fill every
     * slot. With two fans rotation just swaps them, for example [A, B] becomes [B, A].
     */
    private void refreshTopThreeFans(){
    	
    	if(topThreeFans.size() >= 1){
    		SuperFan firstFan = topThreeFans.get(0);
    		loadCenterLayout(firstFan);
    		
    		if(topThreeFans.size() >= 2) {
        		SuperFan secondFan = topThreeFans.get(1);
        		loadLeftLayout(secondFan);
        		
        		if(topThreeFans.size() >= 3){
            		SuperFan thirdFan = topThreeFans.get(2);
            		loadRightLayout(thirdFan);
        		} else {
        			fanRelativeLayout3.setVisibility(View.GONE);
        		}
        		
      		} else {
      			leftArrowImageView.setVisibility(View.GONE);
      			rightArrowImageView.setVisibility(View.GONE);
      			fanRelativeLayout2.setVisibility(View.GONE);
        			fanRelativeLayout3.setVisibility(View.GONE);
      		}
    	}
    }
    
    /**
     * The centre slot is the only one that also shows a name and points, formatted as for example
     * "1200 XP".
     */
    private void loadCenterLayout(SuperFan fan){
    	
    	if(fan.profilePhoto!=null){
    		// Picasso loads the photo and crops it to a circle through CircleTransform; fans
    		// without a photo get the default profile icon.
    		Picasso.with(this).load(fan.profilePhoto).transform(new CircleTransform()).into(fanImageView1);
    	} else {
    		fanImageView1.setImageResource(R.drawable.com_facebook_profile_default_icon);
    	}
    	
    	setRankIcon(fan, fanRankImageView1);
    	
		superFanNameTextView.setText(fan.name);
		superFanXPTextView.setText(fan.points + " XP");
		
    }

    private void loadLeftLayout(SuperFan fan){
    	
		if(fan.profilePhoto!=null){
    		Picasso.with(this).load(fan.profilePhoto).transform(new CircleTransform()).into(fanImageView2);
    	} else {
    		fanImageView2.setImageResource(R.drawable.com_facebook_profile_default_icon);
    	}
    	
    	setRankIcon(fan, fanRankImageView2);
    }

    private void loadRightLayout(SuperFan fan){
    	
		if(fan.profilePhoto!=null){
    		Picasso.with(this).load(fan.profilePhoto).transform(new CircleTransform()).into(fanImageView3);
    	} else {
    		fanImageView3.setImageResource(R.drawable.com_facebook_profile_default_icon);
    	}
    	
    	setRankIcon(fan, fanRankImageView3);
    }
    
    /**
     * Compares by reference, which works because both podium lists hold the same SuperFan objects
     * taken from superfans. With [A, B, C] rotated to [B, C, A], B in the centre still gets the
     * second-place icon and A on the right gets the trophy. The size checks cover podiums of one
     * or two fans.
     */
    private void setRankIcon(SuperFan fan, ImageView imageView){
    	
    	if(fan == topThreeFansInRankOrder.get(0)){
    		imageView.setImageResource(R.drawable.icon_trophy);
    	} else if(topThreeFansInRankOrder.size() > 1 && fan == topThreeFansInRankOrder.get(1)) {
    		imageView.setImageResource(R.drawable.icn_2ndplc);
    	} else if(topThreeFansInRankOrder.size() > 2 && fan == topThreeFansInRankOrder.get(2)) {
    		imageView.setImageResource(R.drawable.icn_3rdplc);
    	}
    	
    }
    
    /**
     * Fetches the full user by fan id. On success the user's JSON is passed to ProfileActivity
     * under kUserData, together with a transparent-background flag.
     */
    private void showProfile(SuperFan fan){
    	showProgressDialog("Loading Profile");
		ProfileManager.getInstance().fetchFan(fan.id, new ProfileManager.ProfileFetchedListener(){

			@Override
			public void didFetch(boolean success, User user) {
				dismissProgressDialog();
				
				if(success){
    				Intent intent = new Intent(SuperFanActivity.this, ProfileActivity.class);
    				intent.putExtra("kUserData", user.toJSONObject().toString());
    				intent.putExtra("kTransparentBackground", true);
    				startActivity(intent);
    			}else{
    				// A failed fetch closes the SuperFan screen itself, not just the profile
    				// request.
    				finish();
    				showToast("Could not retrieve profile. Please try again later.");
    			}
			}
			
		});
    }
    
    public void leftArrowClicked(View view){
    	if(topThreeFans == null || topThreeFans.isEmpty()){
    		return;
    	}
    	// Moves the last podium fan to the front: [A, B, C] becomes [C, A, B], so C takes the
    	// centre and A moves to the left.
    	SuperFan lastFan = topThreeFans.remove(topThreeFans.size() - 1);
        topThreeFans.add(0, lastFan);
    	refreshTopThreeFans();
    }

    public void rightArrowClicked(View view){
    	if(topThreeFans == null || topThreeFans.isEmpty()){
    		return;
    	}
    	// Moves the first podium fan to the end: [A, B, C] becomes [B, C, A], so B takes the
    	// centre and A moves to the right.
    	SuperFan firstFan = topThreeFans.remove(0);
        topThreeFans.add(firstFan);
    	refreshTopThreeFans();
    }

	@Override
	public void onItemClick(AdapterView adapterView, View v, int pos, long row) {
		// NavigationDrawerActivity handles the click first. Only clicks on rows of the fan list go
		// on to open a profile, with the row position used as an index into theRestOfTheFans.
		super.onItemClick(adapterView, v, pos, row);
		
		Log.i("Daldalor","We clicked on an item with position: " + pos);

		if(v.getParent() == superFanListView){
			SuperFan fan = theRestOfTheFans.get(pos);
			showProfile(fan);
		}
	}
	
}
