/*
 * Fetches user profiles from the API and reports each result through a ProfileFetchedListener, on
 * one shared instance that also holds saved payment methods and seat fields. Each fetch builds a
 * URL from the api_url string resource and runs a GETRequest, whose listener parses the "data"
 * object of the response. fetchFan builds a separate User from it, while fetchCurrentUserProfile
 * writes it into UserManager's current user.
 */
package com.daldalor.managers;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.models.User;
import com.daldalor.models.ordering.PaymentMethod;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.ResponseListener;

import java.util.ArrayList;

import org.json.JSONObject;

public class ProfileManager {
    public ArrayList<PaymentMethod> savedPaymentMethods = new ArrayList<PaymentMethod>();
    public String section;
    public String row;
    public String seat;

    /**
     * Create the SingletonHelper which contains and static instance of the singleton
     */
    private static class SingletonHelper {
        /**
         * The holder class is initialised only on the first getInstance call, and the JVM's class
         * initialisation guarantees exactly one instance.
         */
        private static final ProfileManager INSTANCE = new ProfileManager();
    }

    /**
     * Private so that getInstance is the only way to obtain the manager.
     */
    private ProfileManager() {

    }

    /**
     * Returns the singleton instance of the ProfileManager
     *
     * @return ProfileManager
     */
    public synchronized static ProfileManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    /**
     * Takes in a userId and will return the User for that user id.
     * This can be used to see other users profile info.
     */
    public void fetchFan(final String userId, final ProfileFetchedListener profileFetchedListener) {
        String baseApiPath = MyApp.getContext().getString(R.string.api_url);
        String endpoint = "fans";
        // The base path is concatenated directly, so it must end with its own separator; a base of
        // "B/" and id 42 gives "B/fans/42".
        String url = String.format("%s%s/%s", baseApiPath, endpoint, userId);
        GETRequest request = new GETRequest(url, new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    // When the response has no "data" key, no exception is thrown and the listener
                    // is never called, so callers should not wait on it.
                    if (jsonObject.has("data")) {
                        JSONObject profileJsonObject = jsonObject.getJSONObject("data");
                        User fan = new User(profileJsonObject);
                        if (profileFetchedListener != null) {
                            profileFetchedListener.didFetch(true, fan);
                        }
                    }
                } catch (Exception e) {
                    // Any parse failure, including one thrown by the User constructor, is reported
                    // as an unsuccessful fetch with a null user.
                    Log.w("Daldalor", e);
                    if (profileFetchedListener != null) {
                        profileFetchedListener.didFetch(false, null);
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in fetchProfile. Possible 404 not found");
                if (profileFetchedListener != null) {
                    profileFetchedListener.didFetch(false, null);
                }
            }
        });
        // Runs without a session token, unlike the profile request below.
        request.execute();
    }

    /**
     * Retrieve the logged in users profile information
     *
     * @param profileFetchedListener listener for fetch profile
     */
    public void fetchCurrentUserProfile(final ProfileFetchedListener profileFetchedListener) {
        String baseApiPath = MyApp.getContext().getString(R.string.api_url);
        String endpoint = "profile";
        // Has no id segment; the server picks the profile from the session token passed on
        // execute.
        String url = String.format("%s%s", baseApiPath, endpoint);
        GETRequest request = new GETRequest(url, new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {
                    JSONObject jsonObject = new JSONObject(responseBody);
                    if (jsonObject.has("data")) {
                        JSONObject profileJsonObject = jsonObject.getJSONObject("data");
                        // Updates the existing current user in place, so every holder of that
                        // object sees the new fields.
                        UserManager.getInstance().currentUser.updateData(profileJsonObject);
                        if (profileFetchedListener != null) {
                            // The listener gets the same shared current user object, not a copy.
                            profileFetchedListener.didFetch(true, UserManager.getInstance().currentUser);
                        }
                    }
                } catch (Exception e) {
                    Log.w("Daldalor", e);
                    if (profileFetchedListener != null) {
                        profileFetchedListener.didFetch(false, null);
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in fetchProfile. Possible 404 not found");
                if (profileFetchedListener != null) {
                    profileFetchedListener.didFetch(false, null);
                }
            }
        });
        // Reads currentUser here, outside the try block, so currentUser must be set before this
        // call.
        request.execute(UserManager.getInstance().currentUser.sessionToken);
    }

    /**
     * Listener notified when a profile fetch completes
     */
    public interface ProfileFetchedListener {
        /**
         * On failure, fan is always null.
         */
        void didFetch(boolean success, User fan);
    }
}
