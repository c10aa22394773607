/*
 * Wraps the app's entries API in one shared instance: it loads an event's fan stream into an
 * in-memory list, fetches single entries, posts messages, votes, trivia answers and fan challenge
 * responses, and finds the live fan challenge. Each call builds a URL from the api_url string
 * resource and sends a GETRequest or POSTRequest with the current user's session token; the
 * fetches send null when no user is signed in. Callers that pass a listener are told of success or
 * failure. Posts created here are kept as JSON in recentlyUploadedPosts, and the next
 * fetchEntriesForEvent puts any the server did not return at the front of the list.
 */
package com.daldalor.managers;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.activities.feed.FanStreamActivity;
import com.daldalor.models.feed.FanChallenge;
import com.daldalor.models.feed.FanChallengeResponse;
import com.daldalor.models.feed.FanStreamEntry;
import com.daldalor.models.feed.Message;
import com.daldalor.models.feed.TriviaChallenge;
import com.daldalor.models.intro.Event;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.POSTRequest;
import com.daldalor.networking.ResponseListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Manages the retrieval of FanStreamEntry objects for a given event.
 */
public class FanStreamEntryManager {

    private final static String LOG_TAG = "FanStreamEntryManager";
    /**
     * Shared list that fetchEntriesForEvent clears and refills; getEntries hands out this same
     * list, so callers see it change after each fetch.
     */
    private ArrayList<FanStreamEntry> entries;

    /**
     * Set by fetchFanChallengesForEvent to the first challenge that is live and not yet answered,
     * or left null when none qualifies.
     */
    public FanChallenge activeFanChallenge;
    private Date lastRequestDate;

    /**
     * Keeps track of recently created posts so that, if they don't appear yet when
     * fetchEntriesForEvent hits the server, the app can manually insert them.
     * Key: entryId, Value: Corresponding FanStreamEntry converted to a JSON string
     */
    public HashMap<String, String> recentlyUploadedPosts;
    public FanStreamEntry entryToDisplay;
    /**
     * Points the server reported for the last fan challenge response accepted through
     * submitFanChallengeEntry; it keeps that value until the next such success.
     */
    public int pointsRecentlyEarnedForFanChallenge;

    /**
     * Holder class: the JVM initialises INSTANCE on the first getInstance call, so the manager is
     * built lazily and only once.
     */
    private static class SingletonHelper{
        private static final FanStreamEntryManager INSTANCE = new FanStreamEntryManager();
    }

    /**
     * Every caller gets the same manager, so its list, map and public fields are shared across the
     * app.
     */
    public static synchronized FanStreamEntryManager getInstance(){
        return SingletonHelper.INSTANCE;
    }

    /**
     * Private so the only instance is the one in SingletonHelper; both collections start empty,
     * never null.
     */
    private FanStreamEntryManager() {
        this.recentlyUploadedPosts = new HashMap<String, String>();
        this.entries = new ArrayList<FanStreamEntry>();
    }

    public ArrayList<FanStreamEntry> getEntries() {
        return this.entries;
    }

    /**
     * Loads an event's stream, rebuilds entries to match the filter, then merges in recent local
     * posts. FriendsOnly is sent to the server as a query parameter, while FanChallengeOnly and
     * TriviaOnly are applied here after download. The listener gets true after the merge and false
     * on a network error or any exception while parsing; if the body has no data key it is not
     * called and the list keeps its old contents.
     */
    public void fetchEntriesForEvent(Event event, final FanStreamActivity.FilterOption filter, final EntriesFetchedListener entriesFetchedListener) {
        String url = String.format("%sevents/%s/entries", MyApp.getContext().getString(R.string.api_url), event.id);

        // For example, event id 42 with FriendsOnly gives the URL api_url +
        // "events/42/entries?filter=stream_scope::friends".
        if(filter == FanStreamActivity.FilterOption.FriendsOnly) {
            url = url + "?filter=stream_scope::friends";
        }

        GETRequest request = new GETRequest(url, new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {

                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONArray jsonArray = json.getJSONArray("data");
                        // Cleared only once a data array is present, so an error response leaves
                        // the previous list in place; if parsing fails partway, the list holds
                        // only the entries added so far.
                        FanStreamEntryManager.getInstance().entries.clear();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonMessage = jsonArray.getJSONObject(i);
                            FanStreamEntry newEntry = FanStreamEntry.createEntry(jsonMessage);

                            //Make sure trivia posts are currently live
                            Date currentDate = new Date();
                            // A trivia entry is skipped when now is before its streamedAt or after
                            // its expiresAt. A null entry fails instanceof here and is then
                            // dropped by the null check below.
                            if(newEntry instanceof TriviaChallenge && (currentDate.before(newEntry.streamedAt) || currentDate.after(newEntry.expiresAt))) {
                                continue;
                            }

                            // Items that createEntry returns as null are skipped entirely,
                            // including the clean-up of recentlyUploadedPosts.
                            if (newEntry != null) {
                                // The type filters keep only FanChallengeResponse or only
                                // TriviaChallenge items; any other filter, including FriendsOnly,
                                // which the server has already applied, keeps everything.
                                if (filter == FanStreamActivity.FilterOption.FanChallengeOnly) {
                                    if (newEntry instanceof FanChallengeResponse) {
                                        FanStreamEntryManager.getInstance().entries.add(newEntry);
                                    }
                                }
                                else if (filter == FanStreamActivity.FilterOption.TriviaOnly) {
                                    if (newEntry instanceof TriviaChallenge) {
                                        FanStreamEntryManager.getInstance().entries.add(newEntry);
                                    }
                                }
                                else {
                                    FanStreamEntryManager.getInstance().entries.add(newEntry);
                                }

                                //Clear the entry from the recently uploaded posts as it is
                                //now appearing in the list
                                if(FanStreamEntryManager.getInstance().recentlyUploadedPosts.containsKey(newEntry.entryId)) {
                                    FanStreamEntryManager.getInstance().recentlyUploadedPosts.remove(newEntry.entryId);
                                }
                            }
                        }

                        Log.d("Daldalor", "Retrieved new entries: " + FanStreamEntryManager.getInstance().entries.size());

                        //Go through the list of recently uploaded posts and append it to the beginning of the entries array
                        //if necessary
                        for (Map.Entry<String, String> pair : FanStreamEntryManager.getInstance().recentlyUploadedPosts.entrySet()) {
                            String jsonString = pair.getValue();
                            JSONObject json1 = new JSONObject(jsonString);
                            FanStreamEntry entry = FanStreamEntry.createEntry(json1);
                            // The type filters apply as in the list above: FanChallengeOnly keeps
                            // only responses, and TriviaOnly keeps none of these posts. A null
                            // streamScope throws, and the fetch is then reported as failed.
                            if (filter == FanStreamActivity.FilterOption.TriviaOnly
                                    || (filter == FanStreamActivity.FilterOption.FanChallengeOnly && !(entry instanceof FanChallengeResponse))) {
                                continue;
                            }
                            // Posts scoped to everyone are shown under any remaining filter,
                            // friends-scoped posts only under FriendsOnly, and posts with any
                            // other scope are never inserted.
                            if (entry.streamScope.equals("everyone") || (entry.streamScope.equals("friends") && filter == FanStreamActivity.FilterOption.FriendsOnly)) {
                                Log.d("Daldalor", "Manually inserting entry: " + jsonString);
                                // Index 0 puts local posts ahead of server entries. With two or
                                // more, the last one iterated ends up first, and a HashMap gives
                                // no set iteration order.
                                FanStreamEntryManager.getInstance().entries.add(0, entry);
                            }

                        }

                        if (entriesFetchedListener != null) {
                            entriesFetchedListener.didFetchEntries(true);
                        }
                    }

                } catch(Exception e) {
                    Log.w("Daldalor", e);
                    if (entriesFetchedListener != null) {
                        entriesFetchedListener.didFetchEntries(false);
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in fetchEntriesForEvent. Possible 404 not found");
                if (entriesFetchedListener != null) {
                    entriesFetchedListener.didFetchEntries(false);
                }
            }
        });
        request.execute(UserManager.getInstance().currentUser != null ? UserManager.getInstance().currentUser.sessionToken : null);
    }

    public interface EntriesFetchedListener {
        void didFetchEntries(boolean success);
    }

    /**
     * Fetches one entry by id and passes the parsed entry to the listener, or null on a network or
     * parse error; if the body has no data key the listener is not called. The shared entries list
     * is not touched.
     */
    public void fetchEntry(String entryId, final EntryFetchedListener entryFetchedListener) {
        String url = String.format("%sentries/%s", MyApp.getContext().getString(R.string.api_url), entryId);
        GETRequest request = new GETRequest(url, new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {

                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONObject jsonMessage = json.getJSONObject("data");
                        FanStreamEntry entry = FanStreamEntry.createEntry(jsonMessage);
                        if (entryFetchedListener != null) {
                            entryFetchedListener.didFetchEntry(entry);
                        }
                    }

                } catch(Exception e) {
                    Log.w("Daldalor", e);
                    if (entryFetchedListener != null) {
                        entryFetchedListener.didFetchEntry(null);
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in fetchEntry. Possible 404 not found");
                if (entryFetchedListener != null) {
                    entryFetchedListener.didFetchEntry(null);
                }
            }
        });
        request.execute(UserManager.getInstance().currentUser != null ? UserManager.getInstance().currentUser.sessionToken : null);
    }

    public interface EntryFetchedListener {
        void didFetchEntry(FanStreamEntry entry);
    }

    /**
     * Posts a new message and, on success, records it in recentlyUploadedPosts so the next
     * fetchEntriesForEvent can show it before the server lists it. Every callback from this method
     * passes a null errorString.
     */
    public void createEntry(final Message message, final EntryCreatedListener entryCreatedListener) {
        String url = String.format("%sentries", MyApp.getContext().getString(R.string.api_url));
        // A JSONException while building the body is only logged; the request is still sent with
        // whatever fields were added before it.
        JSONObject json = new JSONObject();
        try {
            json.put("event_id", message.eventId);
            json.put("team_id", message.teamId);
            json.put("streamable_type", message.streamableType);
            json.put("stream_scope", message.streamScope);
            JSONObject messageJSON = new JSONObject();
            messageJSON.put("content", message.content);
            // image_url and video_url are left out of the body when null rather than sent as JSON
            // null.
            if(message.imageUrl != null)
                messageJSON.put("image_url", message.imageUrl);
            if(message.videoUrl != null)
                messageJSON.put("video_url", message.videoUrl);
            json.put("message", messageJSON);
        }
        catch(Exception e) {
            Log.w("Daldalor", e);
        }

        POSTRequest request = new POSTRequest(url, json.toString(), new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {

                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONObject jsonData = json.getJSONObject("data");
                        // A data object without streamable_type counts as a failure, and nothing
                        // is stored.
                        if(jsonData.has("streamable_type")) {
                            // The cast expects the server to return a Message; any other type
                            // throws and is reported as failure through the catch.
                            Message newEntry = (Message) FanStreamEntry.createEntry(jsonData);
                            // The media URLs of the local message replace whatever the server sent
                            // on the stored copy.
                            newEntry.imageUrl = message.imageUrl;
                            newEntry.videoUrl = message.videoUrl;
                            // Stored as a JSON string keyed by entryId and later rebuilt with
                            // FanStreamEntry.createEntry, so toJSONObject must produce input that
                            // createEntry accepts.
                            FanStreamEntryManager.getInstance().recentlyUploadedPosts.put(newEntry.entryId, newEntry.toJSONObject().toString());
                            if (entryCreatedListener != null) {
                                entryCreatedListener.didCreateEntry(true, null);
                            }
                        }
                        else {
                            if (entryCreatedListener != null) {
                                entryCreatedListener.didCreateEntry(false, null);
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.w("Daldalor", e);
                    if (entryCreatedListener != null) {
                        entryCreatedListener.didCreateEntry(false, null);
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in createEntry. Possible 404 not found");
                if (entryCreatedListener != null) {
                    entryCreatedListener.didCreateEntry(false, null);
                }
            }
        });
        request.execute(UserManager.getInstance().currentUser.sessionToken);
    }

    public interface EntryCreatedListener {
        void didCreateEntry(boolean success, String errorString);
    }

    /**
     * Sends a vote for the entry as a one-way POST: there is no listener, and the outcome only
     * reaches the log. direction is sent unchanged.
     */
    public void likeOrDislikeEntry(FanStreamEntry fanStreamEntry, int direction) {
        String url = String.format("%sentries/%s/votes", MyApp.getContext().getString(R.string.api_url), fanStreamEntry.entryId);
        JSONObject json = new JSONObject();
        try {
            json.put("direction", direction);
        }
        catch(Exception e) {
            Log.w("Daldalor", e);
        }

        POSTRequest request = new POSTRequest(url, json.toString(), new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {

                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        // The data value is read only to check that it is a JSON object; any other
                        // type throws and is logged.
                        json.getJSONObject("data");
                        Log.d("Daldalor", "Retrieved successful like or dislike response");
                    }

                } catch (Exception e) {
                    Log.w("Daldalor", e);
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in likeOrDislikeEntry. Possible 404 not found");
            }
        });
        request.execute(UserManager.getInstance().currentUser.sessionToken);

    }

    /**
     * Posts the chosen answer id to the trivia question's answers endpoint; as with voting,
     * nothing is reported back to the caller and only the log shows the outcome.
     */
    public void submitTriviaAnswer(TriviaChallenge triviaChallenge, String answerId) {
        String url = String.format("%strivia_questions/%s/trivia_answers", MyApp.getContext().getString(R.string.api_url), triviaChallenge.id);
        JSONObject json = new JSONObject();
        try {
            json.put("id", answerId);
        }
        catch(Exception e) {
            Log.w("Daldalor", e);
        }

        POSTRequest request = new POSTRequest(url, json.toString(), new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {

                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        json.getJSONObject("data");
                        Log.d("Daldalor", "Retrieved successful trivia answer submission response");
                    }

                } catch (Exception e) {
                    Log.w("Daldalor", e);
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in trivia answer submission. Possible 404 not found");
            }
        });
        request.execute(UserManager.getInstance().currentUser.sessionToken);

    }

    /**
     * Finds the event's current fan challenge and stores it in activeFanChallenge rather than in
     * the entries list. The listener gets true whenever a data array is parsed, even when no
     * challenge qualifies.
     */
    public void fetchFanChallengesForEvent(Event event, final EntriesFetchedListener entriesFetchedListener) {
        String url = String.format("%sevents/%s/fan_challenges", MyApp.getContext().getString(R.string.api_url), event.id);

        GETRequest request = new GETRequest(url, new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {

                    // Reset before parsing so an old challenge does not carry over; if parsing
                    // then fails, it stays null.
                    activeFanChallenge = null;
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONArray jsonArray = json.getJSONArray("data");

                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonMessage = jsonArray.getJSONObject(i);
                            FanStreamEntry newEntry = FanStreamEntry.createEntry(jsonMessage);
                            if (newEntry != null) {
                                Date currentDate = new Date();

                                //Checks if the current fan challenge is the active one, and that it has not been submitted yet
                                if (currentDate.after(newEntry.streamedAt) && currentDate.before(newEntry.expiresAt) && ((FanChallenge) newEntry).fanChallengeResponseId == null) {
                                    activeFanChallenge = (FanChallenge) newEntry;
                                    // Only the first qualifying challenge in server order is kept.
                                    break;
                                }
                            }
                        }

                        // The logged count covers every item in the array, not just the live ones.
                        Log.d("Daldalor", "Retrieved new fan challenges: " + jsonArray.length());
                        if (entriesFetchedListener != null) {
                            entriesFetchedListener.didFetchEntries(true);
                        }
                    }

                } catch(Exception e) {
                    Log.w("Daldalor", e);
                    if (entriesFetchedListener != null) {
                        entriesFetchedListener.didFetchEntries(false);
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in fetchFanChallengesForEvent. Possible 404 not found");
                if (entriesFetchedListener != null) {
                    entriesFetchedListener.didFetchEntries(false);
                }
            }
        });
        request.execute(UserManager.getInstance().currentUser != null ? UserManager.getInstance().currentUser.sessionToken : null);
    }

    /**
     * Submits a response to a fan challenge. On success it is queued in recentlyUploadedPosts like
     * posts from createEntry, and its points are saved in pointsRecentlyEarnedForFanChallenge.
     */
    public void submitFanChallengeEntry(final FanChallengeResponse fanChallengeResponse, final EntryCreatedListener entryCreatedListener) {
        String url = String.format("%sfan_challenges", MyApp.getContext().getString(R.string.api_url));
        JSONObject json = new JSONObject();
        try {
            json.put("fan_challenge_id", fanChallengeResponse.fanChallengeId);
            json.put("content", fanChallengeResponse.content);
            // Unlike createEntry, image_url is put even when null; JSONObject.put with a null
            // value removes the key, so the field is then simply absent.
            json.put("image_url", fanChallengeResponse.imageUrl);
        }
        catch(Exception e) {
            Log.w("Daldalor", e);
        }

        POSTRequest request = new POSTRequest(url, json.toString(), new ResponseListener() {
            @Override
            public void didReceiveResponse(String responseBody) {
                try {

                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONObject jsonData = json.getJSONObject("data");

                        // A data object that carries a message key is treated as a rejection: its
                        // text is passed as errorString, and nothing is stored or recorded as
                        // earned.
                        if(jsonData.has("message")) {
                            String message = jsonData.getString("message");
                            entryCreatedListener.didCreateEntry(false, message);
                        }
                        else {
                            Log.d("Daldalor", "Retrieved successful fan challenge submission response");
                            if(jsonData.has("streamable_type")) {
                                // The cast expects a FanChallengeResponse; any other type throws,
                                // and the catch reports failure.
                                FanChallengeResponse newEntry = (FanChallengeResponse) FanStreamEntry.createEntry(jsonData);
                                // Only the image URL is copied from the local response onto the
                                // stored copy.
                                newEntry.imageUrl = fanChallengeResponse.imageUrl;
                                FanStreamEntryManager.getInstance().recentlyUploadedPosts.put(newEntry.entryId, newEntry.toJSONObject().toString());
                                pointsRecentlyEarnedForFanChallenge = newEntry.pointsEarned;
                                if (entryCreatedListener != null) {
                                    entryCreatedListener.didCreateEntry(true, null);
                                }
                            }
                            else {
                                if (entryCreatedListener != null) {
                                    entryCreatedListener.didCreateEntry(false, null);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    Log.w("Daldalor", e);
                    if (entryCreatedListener != null) {
                        entryCreatedListener.didCreateEntry(false, null);
                    }
                }
            }

            @Override
            public void errorReceivingResponse() {
                Log.w("Daldalor", "Error in fan challenge submission. Possible 404 not found");
                if (entryCreatedListener != null) {
                    entryCreatedListener.didCreateEntry(false, null);
                }
            }
        });
        request.execute(UserManager.getInstance().currentUser.sessionToken);
    }
}
