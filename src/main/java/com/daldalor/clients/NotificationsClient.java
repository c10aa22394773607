/*
 * Loads the current user's notifications for one event. The GET to "notifications", filtered by
 * "event_id::<id>", carries the session token. The listener turns the "data" array into an
 * ArrayList of Notification for the ClientListener. Nothing is stored elsewhere; the list goes
 * only to the listener.
 */
package com.daldalor.clients;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.managers.UserManager;
import com.daldalor.models.Notification;
import com.daldalor.models.intro.Event;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationsClient extends BaseClient {

    public NotificationsClient(ClientListener clientListener) {
        super(clientListener);
    }

    public void getNotificationsAtEvent(Event event) {
        // For event id 7 the URL ends in "notifications?filter=event_id::7". Both event and the
        // current user must be non-null, since event.id and currentUser.sessionToken are read
        // directly.
        String url = String.format("%snotifications?filter=event_id::%s", MyApp.getContext().getString(R.string.api_url), event.id);
        new GETRequest(url, notificationsResponseListener).execute(UserManager.getInstance().currentUser.sessionToken);
    }

    /**
     * Parsing is all or nothing: one element that fails to become a Notification throws into the
     * catch and the whole call fails. An empty array succeeds with an empty list.
     */
    private ResponseListener notificationsResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONArray jsonArray = json.getJSONArray("data");

                        ArrayList<Notification> notifications = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonMessage = jsonArray.getJSONObject(i);
                            Notification notification = new Notification(jsonMessage);
                            notifications.add(notification);
                        }
                        callSuccessListener(notifications);
                    } else {
                        Log.d("Daldalor", "Failed to get notifications. No data.");
                        callFailListener();
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to get notifications.");
                callFailListener();
            }
        }

        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to get notifications. Error receiving response.");
        }
    };

}
