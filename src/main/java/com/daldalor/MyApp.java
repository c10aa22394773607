/*
 * Holds the application singleton, three shared date formatters and the activity currently in
 * front, and offers static checks for GPS and network state. onCreate stores the instance and sets
 * the formatter zones, so every static helper that goes through getContext depends on it having
 * run. BaseActivity records the front activity with setCurrentActivity on resume and clears it on
 * pause. The no-argument alert helpers read that field to find a window for their Toast.
 */
package com.daldalor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.multidex.MultiDex;
import android.view.Gravity;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class MyApp extends Application {

    // Member Variables
    private static MyApp instance = null;
    /**
     * The quoted 'Z' is matched as literal text, not as a zone offset, so the UTC zone set in
     * onCreate is what makes parsed and formatted values come out in UTC; all three formatters are
     * static instances shared across the app.
     */
    public static final SimpleDateFormat parseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
    public static final SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy", Locale.US);
    public static final SimpleDateFormat timeFormat = new SimpleDateFormat("h:mmaa", Locale.US);

    private Activity currentActivity = null;
    
    /***************************************************************************
     * Get and Create methods
     **************************************************************************/
    public static synchronized MyApp getInstance() {
        // Null until onCreate has run.
        return instance;
    }

    public static Context getContext() {
        // Throws NullPointerException if called before onCreate has stored the instance.
        return instance.getApplicationContext();
    }
    
    
    /***************************************************************************
     * Lifecycle Methods
     **************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Device zone as of app start; dateFormat and timeFormat keep this zone for the life of
        // the process.
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();

        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");

        parseDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        dateFormat.setTimeZone(tz);
        timeFormat.setTimeZone(tz);
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes from secondary dex files can be loaded
        // before onCreate runs.
        MultiDex.install(this);
    }

    /***************************************************************************
     * Setters/Getters
     **************************************************************************/
    
    public void setCurrentActivity(Activity activity){
    	currentActivity = activity;
    }
    
    public Activity getCurrentActivity(){
    	return currentActivity;
    }

    /***************************************************************************
     * Utility Methods
     **************************************************************************/

    public static boolean isGPSEnabled() {
        boolean enabled = false;
        LocationManager locationManager = (LocationManager) MyApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        // With no location service returned, GPS is reported as disabled.
        if (locationManager != null) {
            enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        }
        return enabled;
    }

    public static boolean isGPSEnabledWithAlert(){
        // The current activity is null while no BaseActivity is resumed, because each one clears
        // itself on pause, so this then returns the GPS state without showing a Toast.
        return isGPSEnabledWithAlert(MyApp.getInstance().getCurrentActivity());
    }
    
    public static boolean isGPSEnabledWithAlert(Activity activity) {
        boolean enabled = isGPSEnabled();
        // A Toast is shown only when GPS is off and there is an activity to show it in; the result
        // is returned either way.
        if (!enabled && activity != null) {
        	Toast message = Toast.makeText(activity, MyApp.getContext().getString(R.string.toast_gps_warning), Toast.LENGTH_LONG);
        	message.setGravity(Gravity.CENTER, 0, 0);
        	message.show();
        }
        return enabled;
    }

    public static boolean isConnectedToInternet(){
        ConnectivityManager cm = (ConnectivityManager) MyApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network, and also when one exists but is not yet
        // connected.
        return (activeNetwork != null && activeNetwork.isConnected());
    }


    public static boolean isConnectedToInternetWithAlert(){
        // Like the GPS variant, this uses the resumed activity, so no Toast appears between
        // activities.
        return isConnectedToInternetWithAlert(MyApp.getInstance().getCurrentActivity());
    }
    
    public static boolean isConnectedToInternetWithAlert(Activity activity){
        boolean connected = isConnectedToInternet();
        if(!connected && activity != null){
        	Toast message = Toast.makeText(activity, MyApp.getContext().getString(R.string.toast_no_internet), Toast.LENGTH_LONG);
        	message.setGravity(Gravity.CENTER, 0, 0);
        	message.show();
        }
        return connected;
    }
}
