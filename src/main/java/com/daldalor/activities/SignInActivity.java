/*
 * Shows the sign-in screen, starts a Facebook sign-in through UserManager, and closes itself when
 * that attempt reports back or the user backs out. The action bar gets a custom title view that
 * routes to onBackPressed, as the home button and the system back key do. onBackPressed tells
 * UserManager the login was cancelled. Results from the Facebook login flow come back through
 * onActivityResult and are handed to the active Session, and the sign-in listener held by
 * UserManager is cleared when the activity is destroyed.
 */
package com.daldalor.activities;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.daldalor.R;
import com.daldalor.clients.BaseClient;
import com.daldalor.clients.PointsClient;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.UserManager;
import com.daldalor.views.CustomClickTextView;
import com.facebook.Session;

public class SignInActivity extends BaseActivity implements CustomClickTextView.ClickListener{

	private static final String LOG_TAG = "SignInActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sign_in);
		
        ActionBar actionBar = getActionBar();
        if(actionBar!=null){
        	actionBar.setDisplayShowCustomEnabled(true);
        	actionBar.setDisplayShowTitleEnabled(false);
        	
        	LayoutInflater inflater = LayoutInflater.from(this);
        	// With a non-null root and no attach flag, inflate attaches the layout to the new
        	// RelativeLayout and returns that wrapper, so v is the wrapper and the title view is
        	// found inside it.
        	View v = inflater.inflate(R.layout.action_bar_title, new RelativeLayout(this));
        	
        	CustomClickTextView actionBarTitleView = (CustomClickTextView)v.findViewById(R.id.nameTextView);
        	actionBarTitleView.setText(getString(R.string.title_action_bar_sign_in));
        	actionBarTitleView.willDisplayDepressedColor = true;
        	// Registering this activity makes a tap on the title call onClick, which goes back
        	// just like the home button.
        	actionBarTitleView.setClickListener(this);
        	
        	actionBar.setCustomView(v);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
	}

    @Override
    protected void onDestroy(){
    	// Clears the sign-in listener held by the UserManager singleton before teardown, so the
    	// singleton stops referring to this finished activity.
    	UserManager.getInstance().clearSignInActivityListener();
        super.onDestroy();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
	
        // The home (up) button is treated as back, so it also reports a cancelled login.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }
        
        return result;
	}
	
	public void facebookSignInButtonClicked(View view) {
		showProgressDialog("Signing in");
		// The listener closes the progress dialog and finishes the screen whether or not sign-in
		// succeeded. loginWasCancelled is not called on this path because finish() does not go
		// through onBackPressed.
		UserManager.getInstance().signInViaFacebook(this, new UserManager.UserCreationListener(){
			
			@Override
			public void didLogin(boolean success){

                // The check-in is sent only after a successful sign-in, and its outcome is only
                // logged. The screen closes without waiting for it. currentEvent must be non-null
                // here.
                if (success) {
                    new PointsClient(new BaseClient.ClientListener(){

                        @Override
                        public void didExecuteWithResult(Object data) {
                            Log.d("Daldalor", "Checked in to event");
                        }

                        @Override
                        public void didFail() {
                            Log.d("Daldalor", "Failed to check in to event");
                        }
                    }).checkIn(EventsManager.getInstance().currentEvent.id);
                }

				dismissProgressDialog();
				finish();
			}
			
		});
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d("Daldalor", "Reached SignInActivity onActivityResult");
        // Forwards the result of the login screen to the active Facebook Session, which needs it
        // to complete the sign-in that signInViaFacebook started.
        Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed(){
    	// super finishes the activity first and the cancellation notice follows, so every back
    	// route (key, home button, title tap) reports a cancelled login.
    	super.onBackPressed();
    	UserManager.getInstance().loginWasCancelled();
    }
	
	
    @Override
    public void onClick() {
        onBackPressed();
    }

}
