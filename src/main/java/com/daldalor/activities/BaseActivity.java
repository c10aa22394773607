package com.daldalor.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.activities.intro.SplashActivity;
import com.daldalor.managers.EventsManager;
import com.daldalor.managers.UserManager;
import com.flurry.android.FlurryAgent;

/**
 * Base class for Activities, which contains method implementations common to
 * all activities
 */
public abstract class BaseActivity extends FragmentActivity {

    // Member Variables, View elements
    /** ProgressDialog that is shown on the Activity */
    protected ProgressDialog progressDialog;

    /** The handler in place before any activity installed its own, which ends the process */
    private static final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every activity's onCreate. It handles a crash flagged by the previous process,
        // then reinstalls the crash handler.
        handleAppCrash();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity so the MyApp alert helpers toast onto it.
        MyApp.getInstance().setCurrentActivity(this);

        // Check if the user's event has ended. We redirect them to the beginning if the event ended
        if (EventsManager.getInstance().currentEvent != null && EventsManager.getInstance().currentEvent.didEnd()) {
            Intent intent = new Intent(this, SplashActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
        }
    }

    @Override
    protected void onPause() {
        // Clears the registration only if it still points at this activity. This keeps a newer
        // activity that already resumed from being unregistered.
        clearReferences();

        super.onPause();
    }

    @Override
    protected void onStop() {
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A second chance to drop the reference if onPause did not clear it.
        clearReferences();
        super.onDestroy();
    }

    /**
     * Shows progress dailog with the passed in message and no title
     *
     * @param message Progress message to show
     */
    public void showProgressDialog(String message) {
        // Progress dialogs are cancelable unless the three-argument overload says otherwise.
        showProgressDialog(null, message, true);
    }

    /**
     * Shows progress dialog with the passed in title and message
     *
     * @param title   Title of progress dialog
     * @param message Progress message to show
     */
    public void showProgressDialog(String title, String message) {
        showProgressDialog(title, message, true);
    }

    /**
     * Shows progress dialog with the passed in title, message and cancelable
     * flag
     *
     * @param title
     * @param message
     * @param isCancelable
     */
    public void showProgressDialog(String title, String message, boolean isCancelable) {
        // Keeps at most one dialog referenced. Without this, an earlier dialog would stay on
        // screen with nothing left to dismiss it.
        dismissProgressDialog();
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(title);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(isCancelable);
        progressDialog.show();
    }

    /**
     * Dismisses the progress dialog on the UI
     */
    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows toast with passed in message
     *
     * @param message Message to show in toast
     */
    public void showToast(String message) {
    	Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
    	toast.setGravity(Gravity.CENTER, 0, 0);
    	toast.show();
    }

    /**
     * Shows yes no alert dialog with the passed in message
     *
     * @param message Message to show in alert
     */
    public void showYesNoAlert(String message, final DialogInterface.OnClickListener clickListener) {
        // Both buttons share one listener, so the listener must tell them apart by the button
        // argument.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(R.string.yes), clickListener)
                .setNegativeButton(getString(R.string.no), clickListener);
        alertDialogBuilder.show();
    }
    /**
     * Helper method to clear references
     */
    private void clearReferences(){
        Activity currActivity = MyApp.getInstance().getCurrentActivity();
        if (currActivity != null && currActivity.equals(this))
            MyApp.getInstance().setCurrentActivity(null);
    }

    private void handleAppCrash() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Set to true by the handler below when the previous process died.
        boolean restartedFromCrash = pref.getBoolean(getString(R.string.preference_app_crash), false);
        if (restartedFromCrash) {
            Log.d("Daldalor", "App was restarted from a crash");
            SharedPreferences.Editor ed = pref.edit();
            // Cleared first, so one crash triggers the reset only once.
            ed.putBoolean(getString(R.string.preference_app_crash), false);
            ed.apply();

            // Clear out the user if there's a crash
            UserManager.getInstance().logOut(this);

            // Launch the beginning screen of the app
            Intent intent = new Intent(getApplicationContext(), SplashActivity.class);
            // Splash starts on top. This activity's onCreate still goes on after this call.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }

        // Replaces the one installed by an earlier activity; the crash is then handed on to the
        // default handler. Its getString and getApplicationContext calls resolve through the
        // activity that installed it last.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                Log.e("Daldalor", "The app crashed! " + throwable.toString());
                for (StackTraceElement trace : throwable.getStackTrace())
                    Log.e("Daldalor", trace.toString());

                // Remember the crash so the next start can reset the app
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor ed = pref.edit();
                ed.putBoolean(getString(R.string.preference_app_crash), true);
                // commit writes synchronously before the dying process exits. apply could still be
                // pending when the process is killed.
                ed.commit();

                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
