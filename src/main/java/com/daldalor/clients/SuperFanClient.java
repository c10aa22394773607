/*
 * Loads the super fans of an event with an unauthenticated GET and returns them as an ArrayList of
 * SuperFan models in the reply's order. Unlike the products reply, "data" is read directly as a
 * JSON array. A null or empty body, a missing "data" key, a JSON error or a transport error each
 * end in the fail callback.
 */
package com.daldalor.clients;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.models.SuperFan;
import com.daldalor.models.intro.Event;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SuperFanClient extends BaseClient {

    public SuperFanClient(ClientListener clientListener) {
        super(clientListener);
    }

    public void getSuperfansForEvent(Event event) {
        // Only event.id is used from the Event. The fetched list is not stored on it.
        String url = String.format("%sevents/%s/superfans", MyApp.getContext().getString(R.string.api_url), event.id);
        new GETRequest(url, fetchSuperfanResponseListener).execute();
    }

    private ResponseListener fetchSuperfanResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);

                    // Check for 'data' field
                    if (!json.has("data")) {
                        Log.d("Daldalor", "Failed to get superfans. No data.");
                        callFailListener();
                    } else {
                        Log.d("Daldalor", "Received superfan from API");

                        // has("data") also passes when "data" is an object or null. getJSONArray
                        // then throws, and the catch reports failure.
                        JSONArray jsonArray = json.getJSONArray("data");
                        ArrayList<SuperFan> superFans = new ArrayList<>();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonMessage = jsonArray.getJSONObject(i);
                            SuperFan superFan = new SuperFan(jsonMessage);
                            superFans.add(superFan);
                        }

                        callSuccessListener(superFans);
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to get superfans.");
                callFailListener();
            }

        }
        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to get superfans. Error receiving response.");
        }
    };
}
