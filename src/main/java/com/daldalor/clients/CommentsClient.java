/*
 * Fetches and creates comments on a feed entry through the REST API. Both calls build their URL
 * from the api_url string resource plus "entries/<entryId>/comments" and start a request. Each
 * request's response goes to a listener field that parses the JSON "data" member into Comment
 * models. Results go to the ClientListener from BaseClient: an ArrayList of Comment for a fetch, a
 * single Comment for a create, and didFail for an empty body, a missing "data" key, a parse
 * exception or a transport error.
 */
package com.daldalor.clients;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.managers.UserManager;
import com.daldalor.models.feed.Comment;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.POSTRequest;
import com.daldalor.networking.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentsClient extends BaseClient {

    public CommentsClient(ClientListener clientListener) {
        super(clientListener);
    }

    public void fetchComments(String entryId) {
        // api_url is used as a prefix with no separator added, so it must end with "/". With
        // api_url "<base>/" and entryId "42", the URL is "<base>/entries/42/comments".
        String url = String.format("%sentries/%s/comments", MyApp.getContext().getString(R.string.api_url), entryId);
        // The fetch passes no session token to execute, unlike createComment below.
        new GETRequest(url, fetchCommentsResponseListener).execute();
    }

    /**
     * A JSON "data" array is required. Any element that fails to parse as a Comment throws into
     * the catch, so one bad element fails the whole fetch and no partial list is delivered.
     */
    private ResponseListener fetchCommentsResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        Log.d("Daldalor", "Received comments from API");

                        // An empty "data" array yields an empty list, which still counts as
                        // success.
                        ArrayList<Comment> comments = new ArrayList<>();
                        JSONArray commentArray = json.getJSONArray("data");
                        for (int i = 0; i < commentArray.length(); i++) {
                            comments.add(new Comment(commentArray.getJSONObject(i)));
                        }
                        callSuccessListener(comments);
                    } else {
                        Log.d("Daldalor", "Failed to get comments. No data.");
                        callFailListener();
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to get comments.");
                callFailListener();
            }
        }

        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to get comments. Error receiving response.");
        }
    };


    public void createComment(String entryId, String content) {
        // Same URL as fetchComments; only the POST method makes this a create.
        String url = String.format("%sentries/%s/comments", MyApp.getContext().getString(R.string.api_url), entryId);

        JSONObject requestBody = new JSONObject();
        // A failure here is only logged, so the POST below still goes out, then with the body
        // "{}".
        try {
            requestBody.put("content", content);
        } catch (Exception e) {
            Log.d("Daldalor", "Failed to create request body for createComment");
        }
        // Needs a logged-in user, because currentUser.sessionToken is read directly and passed to
        // the request.
        new POSTRequest(url, requestBody.toString(), createCommentResponseListener).execute(UserManager.getInstance().currentUser.sessionToken);
    }

    /**
     * A "data" object carrying a "message" key is treated as a rejected comment and reported as
     * failure, even though "data" is present. Otherwise the whole "data" object is parsed as the
     * new Comment.
     */
    private ResponseListener createCommentResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONObject data = json.getJSONObject("data");

                        if (data.has("message")) {
                            Log.d("Daldalor", "Failed to create comment: " + data.getString("message"));
                            callFailListener();
                        } else {
                            Log.d("Daldalor", "Created comment");

                            Comment comment = new Comment(data);
                            callSuccessListener(comment);
                        }
                    } else {
                        Log.d("Daldalor", "Failed to create comment. No data.");
                        callFailListener();
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to create comment.");
                callFailListener();
            }
        }

        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to create comment. Error receiving response.");
        }
    };

}
