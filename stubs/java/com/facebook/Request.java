package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x graph request, "me" only. It answers with the stand-in
 * Session's test account when the session is open with that account's token, else with no user.
 * The callback runs on the main thread.
 */
public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    public void executeAsync() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                MeUser user = null;
                if (session != null && session.isOpened()
                        && Session.ACCOUNT_ACCESS_TOKEN.equals(session.getAccessToken())) {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("id", Session.ACCOUNT_ID);
                        json.put("first_name", Session.ACCOUNT_FIRST_NAME);
                        json.put("last_name", Session.ACCOUNT_LAST_NAME);
                        user = new MeUser(json);
                    } catch (JSONException e) {
                        // Not reached: the values are plain strings. The answer is then no user.
                    }
                }
                if (callback != null) {
                    callback.onCompleted(user, new Response(user));
                }
            }
        });
    }

    private static class MeUser implements GraphUser {
        private final JSONObject json;

        MeUser(JSONObject json) {
            this.json = json;
        }

        @Override
        public JSONObject getInnerJSONObject() {
            return json;
        }

        @Override
        public String getFirstName() {
            return json.optString("first_name");
        }

        @Override
        public String getLastName() {
            return json.optString("last_name");
        }
    }
}
