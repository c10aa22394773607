/*
 * Builds REST URLs from the api_url string resource, sends them through GETRequest or POSTRequest,
 * and turns the text reply into a callback on the BaseClient listener passed to the constructor.
 * Points fetches share one response listener, which parses the "data" object into a Points model.
 * Check-in uses a second listener that reports success with a null result once any non-empty body
 * arrives. A null or empty body, a missing "data" key, a parse exception or a transport error each
 * end in the fail callback.
 */
package com.daldalor.clients;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.managers.UserManager;
import com.daldalor.models.Points;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.POSTRequest;
import com.daldalor.networking.ResponseListener;

import org.json.JSONObject;

public class PointsClient extends BaseClient {

    public PointsClient(ClientListener clientListener) {
        super(clientListener);
    }

    /**
     * Asks for every points record of the fan and sends no session token with the request.
     */
    public void fetchPoints(String fanId) {
        String url = String.format("%sfans/%s/points", MyApp.getContext().getString(R.string.api_url), fanId);
        new GETRequest(url, fetchPointsResponseListener).execute();
    }

    /**
     * Narrows the same endpoint with a filter of the form event_id::<id>. For example, fan "7" and
     * event "3" give "fans/7/points?filter=event_id::3" after the api_url prefix.
     */
    public void fetchPoints(String fanId, String eventId) {
        String url = String.format("%sfans/%s/points?filter=event_id::%s", MyApp.getContext().getString(R.string.api_url), fanId, eventId);
        new GETRequest(url, fetchPointsResponseListener).execute();
    }

    public void checkIn(String eventId) {
        String url = String.format("%sevents/%s/check_in", MyApp.getContext().getString(R.string.api_url), eventId);
        // The current user's session token is passed to execute. currentUser is dereferenced
        // directly, so a logged-in user must be set before this call.
        new POSTRequest(url, checkInResponseListener).execute(UserManager.getInstance().currentUser.sessionToken);
    }

    /**
     * Both fetchPoints overloads share this listener, so replies to several pending requests all
     * reach the same client listener, with nothing marking which request each one answers.
     */
    private ResponseListener fetchPointsResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);

                    // Check for 'data' field
                    if (!json.has("data")) {
                        Log.d("Daldalor", "Failed to get points. No data.");
                        callFailListener();
                    } else {
                        Log.d("Daldalor", "Received points from API");
                        JSONObject dataJSONObject = json.getJSONObject("data");
                        Points points = new Points(dataJSONObject);
                        callSuccessListener(points);
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to get points.");
                callFailListener();
            }

        }
        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to get points. Error receiving response.");
        }
    };

    private ResponseListener checkInResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    // The check-in body is only logged and never parsed, so any non-empty reply
                    // counts as success.
                    Log.d("Daldalor", "Check in response: " + responseBody);

                    // Success carries a null result, so callers must not expect a model object
                    // from checkIn.
                    callSuccessListener(null);
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to get points.");
                callFailListener();
            }

        }
        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to get points. Error receiving response.");
        }
    };
}
