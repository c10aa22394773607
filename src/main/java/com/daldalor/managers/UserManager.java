/*
 * Keeps the app's single signed-in user and runs sign-in as a chain of callbacks. First a Facebook
 * session is opened, either from the cache or through the login UI. The Graph "me" request then
 * fills currentUser, the Facebook access token is exchanged at the API's sessions endpoint for a
 * server session token, and ProfileManager loads the profile before listeners hear didLogin(true).
 * Failures along that chain report didLogin(false), and isFetching keeps a second Graph request
 * from starting while one is pending. Profile edits go out as a PUT carrying the session token,
 * and the last uploaded photo URL is preferred when showing the user's picture.
 */
package com.daldalor.managers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.ImageView;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.activities.SignInActivity;
import com.daldalor.models.Friend;
import com.daldalor.models.Team;
import com.daldalor.models.User;
import com.daldalor.networking.POSTRequest;
import com.daldalor.networking.PUTRequest;
import com.daldalor.networking.ResponseListener;
import com.daldalor.utilities.CircleTransform;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class UserManager {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "UserManager";

    /* Singleton Pattern */
    private UserManager() {}

    /**
     * Returns the one shared instance, which the holder class creates on the first call.
     */
    public static synchronized UserManager getInstance() {
        return SingletonHelper.INSTANCE;
    }

    private static class SingletonHelper {
        private static final UserManager INSTANCE = new UserManager();
    }


    public interface UserCreationListener {
        void didLogin(boolean wasLoginSuccessful);
    }

    public interface UserUpdatedListener {
        void didUpdate(boolean wasUpdateSuccessful);
    }

    /**
     * Null when signed out; created by the Graph callback and cleared by logOut. Its sessionToken
     * is filled in only after the server exchange succeeds.
     */
    public User currentUser;

    public Team teamSelectedByUser;

    public ArrayList<Friend> friends;

    /**
     * Photo URL from the most recent profile PUT that got any response; setProfilePhoto shows it
     * ahead of currentUser.profilePhoto.
     */
    private String lastUploadedProfileImage;

    // Set when the sign in activity is shown; invoked when sign in succeeds or is cancelled.
    private UserCreationListener signInActivityFinishedListener;

    /**
     * True while a Graph "me" request is in flight and reset in its callback; any call arriving
     * meanwhile is answered at once with didLogin(false) instead of waiting.
     */
    private boolean isFetching;

    /*                             */
    /* Session Instance Management */
    /*                             */
    public void openFacebookSessionIfPossible(UserCreationListener listener) {
        Log.d("Daldalor", "Are we logged into Facebook?");

        // Only a token already cached on the device is used here, so no login UI is shown.
        Session session = Session.openActiveSessionFromCache(MyApp.getContext());

        if (session != null
                && session.isOpened()
                && !session.isClosed()) {

            // Save some user information, and make sure we can validate this session with our server
            Log.d("Daldalor", "Yes, we're logged into Facebook already!");
            createCurrentUserFromFacebookSession(listener);

        } else {
            Log.d("Daldalor", "No, not logged into Facebook");

            // The listener is called here without a null check, so callers must pass one.
            listener.didLogin(false);
        }
    }

    /**
     * Opens a session with the login UI allowed. The status callback may fire several times as the
     * state changes, and each opened state calls createCurrentUserFromFacebookSession, where
     * isFetching stops overlapping fetches. A closed state only logs, so the listener is not
     * called for it.
     */
    public void signInViaFacebook(Activity activity, final UserCreationListener userCreationListener) {

        openActiveSession(activity,
                true,
                Arrays.asList("public_profile", "user_friends", "email"),
                new Session.StatusCallback() {

                    @Override
                    public void call(
                            Session session, SessionState state, Exception exception) {
                        if (exception != null) {
                            Log.w("Daldalor", exception.getMessage());
                        }

                        Log.d("Daldalor", "Facebook Session State: " + session.getState());

                        if (state.isOpened()) {
                            /* SIGNED IN */
                            UserManager.getInstance().createCurrentUserFromFacebookSession(userCreationListener);

                        } else if (state.isClosed()) {
                            /* SIGNED OUT */
                            Log.i("Daldalor", "Logged out...");
                        }

                    }
                });

    }


    /**
     * Builds a fresh session and opens it for read when a cached token was loaded or allowLoginUI
     * is true, making it the active session first so later Session.getActiveSession() calls find
     * it. Otherwise it returns null without opening anything; with allowLoginUI true, as
     * signInViaFacebook passes, it always opens.
     */
    private static Session openActiveSession(Activity activity,
                                             boolean allowLoginUI,
                                             List<String> permissions,
                                             Session.StatusCallback statusCallback) {

        Session.OpenRequest openRequest =
                new Session.OpenRequest(activity)
                        .setPermissions(permissions)
                        .setCallback(statusCallback);

        Session session = new Session.Builder(activity).build();

        if (SessionState.CREATED_TOKEN_LOADED.equals(session.getState()) ||
                allowLoginUI) {

            Session.setActiveSession(session);
            session.openForRead(openRequest);
            return session;
        }

        return null;
    }


    public void createCurrentUserFromFacebookSession(final UserCreationListener listener) {

        // An active session must already be set, because isOpened is called on it directly.
        final Session session = Session.getActiveSession();

        if (session.isOpened() && !isFetching) {

            Log.d("Daldalor", "Requesting user information from Facebook...");

            isFetching = true;

            Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {

                    // Cleared before anything else so that a later call can fetch again, whether
                    // this request succeeded or not.
                    isFetching = false;

                    if (user != null) {

                        Log.d("Daldalor", "Retrieved valid Facebook User Info");

                        // The id is read from the raw response JSON rather than from the GraphUser
                        // object.
                        String facebookUserId = response.getGraphObject().getInnerJSONObject().optString("id");

                        // An existing user object is reused, so only the four fields set below are
                        // replaced and any others keep their values.
                        if (UserManager.this.currentUser == null) {
                            UserManager.this.currentUser = new User();
                        }

                        UserManager.this.currentUser.facebookUserId = facebookUserId;
                        UserManager.this.currentUser.firstName = user.getFirstName();
                        UserManager.this.currentUser.lastName = user.getLastName();

                        UserManager.this.currentUser.facebookAccessToken = session.getAccessToken();

                        // now that we have a current user, let's ask the server for a Daldalor token
                        retrieveSessionToken(session, UserManager.this.currentUser, listener);

                    } else {
                        if (listener != null) listener.didLogin(false);
                    }

                }

            }).executeAsync();

        } else {
            if (listener != null) listener.didLogin(false);
        }

    }


    /**
     * POSTs {"oauth_access_token": token} to api_url + "sessions" and expects the reply to hold
     * data.token. Success is reported only after ProfileManager has also fetched the profile, so a
     * token without a profile still ends in didLogin(false).
     */
    private void retrieveSessionToken(Session session, final User currentUser, final UserCreationListener listener) {

        /* Create JSON Object */
        JSONObject json = new JSONObject();
        try {
            json.put("oauth_access_token", session.getAccessToken());
        } catch (Exception e) {
            // A failed put is only logged; the request is still sent with whatever body was built.
            Log.w("Daldalor", e);
        }

        POSTRequest request =
                new POSTRequest(MyApp.getContext().getString(R.string.api_url) + "sessions",
                json.toString(),
                new ResponseListener() {

                    @Override
                    public void didReceiveResponse(String response) {
                        try {

                            JSONObject json = new JSONObject(response);

                            if (json.has("data")) {
                                JSONObject dataJSON = json.getJSONObject("data");
                                // getString throws when token is absent, which lands in the catch
                                // below and reports failure.
                                currentUser.sessionToken = dataJSON.getString("token");

                                ProfileManager.getInstance()
                                        .fetchCurrentUserProfile(new ProfileManager.ProfileFetchedListener() {

                                            @Override
                                            public void didFetch(boolean wasSuccessful, User fetchedUser) {
                                                if (wasSuccessful) {

                                                    Log.d("Daldalor", "Successfully synced the user with the database.");

                                                    if (listener != null) {
                                                        listener.didLogin(true);
                                                    }

                                                    // The sign-in activity's stored listener is told of
                                                    // success in addition to the caller's listener.
                                                    if (UserManager.this.signInActivityFinishedListener != null) {
                                                        UserManager.this.signInActivityFinishedListener.didLogin(true);
                                                    }

                                                } else {

                                                    Log.d("Daldalor", "Could not retrieve profile.");

                                                    if (listener != null) {
                                                        listener.didLogin(false);
                                                    }
                                                }
                                            }});
                            } else if (listener != null) {
                                listener.didLogin(false);
                            }
                        } catch (Exception e) {
                            Log.w("Daldalor", e);
                            if (listener != null) listener.didLogin(false);
                        }

                    }

                    @Override
                    public void errorReceivingResponse() {
                        Log.w("Daldalor", "Error Retrieving Daldalor Access Token");
                        if (listener != null) listener.didLogin(false);
                    }
                });

        request.execute();
    }

    /**
     * True as soon as the Graph callback creates currentUser, whether or not a server session
     * token was obtained afterwards.
     */
    public boolean isLoggedIn() {
        return currentUser != null;
    }


    /**
     * Clears the user, friends and last uploaded photo, then clears Facebook's cached token. With
     * no active session, a new one is made active only so that its token information can be
     * cleared. teamSelectedByUser and any stored sign-in listener are left as they are.
     */
    public void logOut(Context context){
        currentUser = null;
        friends = null;
        lastUploadedProfileImage = null;

        Session session = Session.getActiveSession();
        if (session != null) {
            if (!session.isClosed()) {
                session.closeAndClearTokenInformation();
            }
        } else {
            session = new Session(context);
            Session.setActiveSession(session);
            session.closeAndClearTokenInformation();
        }
    }

    /**
     * When already logged in, the listener is answered at once. Otherwise it is stored, replacing
     * any earlier one, so that a later success or cancellation can reach it, and the sign-in
     * activity is started.
     */
    public void displayFacebookSignInIfNecessary(Context context, UserCreationListener userCreationListener) {
        if (isLoggedIn()) {
            if (userCreationListener != null) userCreationListener.didLogin(true);

        } else {
            // display the sign in activity
            signInActivityFinishedListener = userCreationListener;
            Intent intent = new Intent(context, SignInActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * Reports failure to the stored listener; the listener stays stored until
     * clearSignInActivityListener is called.
     */
    public void loginWasCancelled() {
        if (signInActivityFinishedListener != null) signInActivityFinishedListener.didLogin(false);
    }

    public void clearSignInActivityListener() {
        signInActivityFinishedListener = null;
    }


    /**
     * Sends copyOfUser as the new profile. On a reply holding data, that data is merged into
     * currentUser through updateData rather than replacing it with the copy. currentUser must be
     * non-null, since its session token is passed to the PUT.
     */
    public void updateCurrentUserInformation(final User copyOfUser, final UserUpdatedListener userUpdatedListener) {

        // JSONObject escapes each slash as \/, so a photo path written as a\/b.jpg is sent as
        // a/b.jpg.
        String jsonOfUser = copyOfUser.toJSONObject().toString().replace("\\/", "/");

        PUTRequest request = new PUTRequest(MyApp.getContext().getString(R.string.api_url) + "profile",
                jsonOfUser,
                new ResponseListener() {

            @Override
            public void didReceiveResponse(String response) {
                try {
                    // Recorded as soon as any response arrives, before the body is checked for
                    // data.
                    lastUploadedProfileImage = copyOfUser.profilePhoto;

                    JSONObject json = new JSONObject(response);
                    if (json.has("data")) {
                        JSONObject data = json.getJSONObject("data");
                        currentUser.updateData(data);

                        if (userUpdatedListener != null) userUpdatedListener.didUpdate(true);
                    } else if (userUpdatedListener != null) {
                        userUpdatedListener.didUpdate(false);
                    }

                } catch (Exception e) {
                    Log.w("Daldalor", e);
                    if (userUpdatedListener != null) userUpdatedListener.didUpdate(false);
                }

            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error Updating User");
                if (userUpdatedListener != null) userUpdatedListener.didUpdate(false);
            }
        });

        request.execute(currentUser.sessionToken);
    }


    /**
     * Uses the first available source in order: the last uploaded photo, then
     * currentUser.profilePhoto unless it is null or the literal text "null", and otherwise the
     * bundled default icon. Either URL branch can crop the image to a circle through
     * CircleTransform.
     */
    public void setProfilePhoto(Context context, ImageView imageView, boolean usesCircleTransform) {
        if (isLoggedIn() && lastUploadedProfileImage != null) {

            if (usesCircleTransform) {
                Picasso.with(context)
                        .load(lastUploadedProfileImage)
                        .transform(new CircleTransform())
                        .into(imageView);

            } else {
                Picasso.with(context)
                        .load(lastUploadedProfileImage)
                        .into(imageView);
            }
        }
        else if (UserManager.getInstance().isLoggedIn()
                && UserManager.getInstance().currentUser.profilePhoto != null
                && !UserManager.getInstance().currentUser.profilePhoto.equals("null")) {

            if (usesCircleTransform) {
                Picasso.with(context)
                        .load(getInstance().currentUser.profilePhoto)
                        .transform(new CircleTransform())
                        .into(imageView);

            } else {
                Picasso.with(context)
                        .load(getInstance().currentUser.profilePhoto)
                        .into(imageView);
            }

        } else {
            imageView.setImageResource(R.drawable.com_facebook_profile_default_icon);
        }
    }

}
