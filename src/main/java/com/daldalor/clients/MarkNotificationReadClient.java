/*
 * Marks one notification as read. It sends a PUT to "notifications/<id>" with a "read_at"
 * timestamp and the user's session token. The response listener parses the returned "data" object
 * into a Notification and passes it to the ClientListener. It calls didFail on an empty body, a
 * missing "data" key, a parse exception or a transport error.
 */
package com.daldalor.clients;

import android.util.Log;

import com.daldalor.R;
import com.daldalor.MyApp;
import com.daldalor.managers.UserManager;
import com.daldalor.models.Notification;
import com.daldalor.networking.PUTRequest;
import com.daldalor.networking.ResponseListener;

import java.util.Date;

import org.json.JSONObject;

public class MarkNotificationReadClient extends BaseClient {

    public MarkNotificationReadClient(ClientListener clientListener) {
        super(clientListener);
    }

    public void markNotificationRead(Notification notification) {
        String url = String.format("%snotifications/%s", MyApp.getContext().getString(R.string.api_url), notification.id);

        JSONObject requestBody = new JSONObject();
        try {
            // The current time is formatted with the shared MyApp.parseDateFormat, so the string
            // follows that formatter's pattern.
            requestBody.put("read_at", MyApp.parseDateFormat.format(new Date()));
        } catch (Exception e) {
            Log.d("Daldalor", "Failed to create request body for markNotificationRead");
        }
        // A failure building the body is only logged, so the PUT still goes out, then with the
        // body "{}".
        new PUTRequest(url, requestBody.toString(), markNotificationReadListener).execute(UserManager.getInstance().currentUser.sessionToken);
    }

    /**
     * Success delivers a new Notification parsed from the server's reply, not the object passed to
     * markNotificationRead.
     */
    private ResponseListener markNotificationReadListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONObject jsonObject = json.getJSONObject("data");

                        Notification notification = new Notification(jsonObject);
                        callSuccessListener(notification);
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
