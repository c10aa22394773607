package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Facebook SDK 3.x sign-in service. It holds one test account and signs it in
 * without a login screen. The access token is cached in SharedPreferences, so a later start finds
 * it through openActiveSessionFromCache, and closeAndClearTokenInformation removes it. Status
 * callbacks are posted to the main thread.
 */
public class Session {

    // The one test account of this stand-in. Request answers "me" with it.
    static final String ACCOUNT_ID = "100000000000001";
    static final String ACCOUNT_FIRST_NAME = "Test";
    static final String ACCOUNT_LAST_NAME = "Fan";
    static final String ACCOUNT_ACCESS_TOKEN = "stand-in-facebook-token-100000000000001";

    private static final String PREFERENCES = "com.facebook.stand-in.token-cache";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static Session activeSession;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SessionState state;
    private String accessToken;
    private StatusCallback callback;

    public Session(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        accessToken = tokenCache().getString(KEY_ACCESS_TOKEN, null);
        state = accessToken != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static class OpenRequest {
        private final Activity activity;
        private List<String> permissions;
        private StatusCallback callback;

        public OpenRequest(Activity activity) {
            this.activity = activity;
        }

        public OpenRequest setPermissions(List<String> permissions) {
            this.permissions = permissions;
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    /**
     * Opens a session from the cached token, makes it the active session and returns it, or
     * returns null when no token is cached.
     */
    public static Session openActiveSessionFromCache(Context context) {
        Session session = new Session(context);
        if (session.state != SessionState.CREATED_TOKEN_LOADED) {
            return null;
        }
        session.state = SessionState.OPENED;
        setActiveSession(session);
        return session;
    }

    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Signs the test account in (or reuses the cached token), caches its token and posts OPENED to
     * the request's callback.
     */
    public void openForRead(OpenRequest openRequest) {
        if (state != SessionState.CREATED && state != SessionState.CREATED_TOKEN_LOADED) {
            throw new UnsupportedOperationException("Session: openForRead needs a new session, not one in state " + state);
        }
        callback = openRequest.callback;
        state = SessionState.OPENING;
        if (accessToken == null) {
            accessToken = ACCOUNT_ACCESS_TOKEN;
            tokenCache().edit().putString(KEY_ACCESS_TOKEN, accessToken).apply();
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (state == SessionState.OPENING) {
                    state = SessionState.OPENED;
                    if (callback != null) {
                        callback.call(Session.this, state, null);
                    }
                }
            }
        });
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void closeAndClearTokenInformation() {
        tokenCache().edit().remove(KEY_ACCESS_TOKEN).apply();
        accessToken = null;
        if (state != SessionState.CLOSED) {
            state = SessionState.CLOSED;
            final StatusCallback target = callback;
            if (target != null) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        target.call(Session.this, SessionState.CLOSED, null);
                    }
                });
            }
        }
    }

    /**
     * The stand-in shows no login screen, so no activity result belongs to it.
     */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    private SharedPreferences tokenCache() {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
