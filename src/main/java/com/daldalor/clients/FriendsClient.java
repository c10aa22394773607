/*
 * Loads the current user's friends who are at a given event. getFriendsAtEvent requests
 * "profile/friends" filtered by the event id and sends the user's session token. The response
 * listener turns the "data" array into Friend models, stores that list on the UserManager
 * singleton, then passes it to the ClientListener. An empty body, a missing "data" key, a parse
 * error or a transport error calls didFail instead.
 */
package com.daldalor.clients;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.managers.UserManager;
import com.daldalor.models.Friend;
import com.daldalor.models.intro.Event;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendsClient extends BaseClient {

    public FriendsClient(ClientListener clientListener) {
        super(clientListener);
    }

    public void getFriendsAtEvent(Event event) {
        // The filter takes the form "event_id::<id>", so for event id 7 the query is
        // "?filter=event_id::7". Both event and the current user must be non-null, since event.id
        // and currentUser.sessionToken are read directly.
        String url = String.format("%sprofile/friends?filter=event_id::%s", MyApp.getContext().getString(R.string.api_url), event.id);
        new GETRequest(url, fetchFriendsResponseListener).execute(UserManager.getInstance().currentUser.sessionToken);
    }

    private ResponseListener fetchFriendsResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        Log.d("Daldalor", "Received friends from API");
                        JSONArray jsonArray = json.getJSONArray("data");

                        ArrayList<Friend> friends = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonMessage = jsonArray.getJSONObject(i);
                            Friend friend = new Friend(jsonMessage);
                            friends.add(friend);
                        }
                        // Save in UserManager
                        UserManager.getInstance().friends = friends;

                        callSuccessListener(friends);
                    } else {
                        Log.d("Daldalor", "Failed to get friends. No data.");
                        callFailListener();
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to get friends.");
                callFailListener();
            }
        }

        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to get friends. Error receiving response.");
        }
    };

}
