/*
 * Abstract base of the fan stream items. It reads and writes the fields that all entry types
 * share, and it picks the concrete subclass from "streamable_type". Subclasses call
 * super.updateData first and then read their own nested object. Their toJSONObject starts from
 * super.toJSONObject(), which asks the overridable entryActionToJSON for the per-type
 * "entry_action" block. Each date is kept both as the raw string and as a Date parsed with
 * MyApp.parseDateFormat, and only the raw string is written back.
 */
package com.daldalor.models.feed;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.models.BaseModel;

import java.util.Date;

import org.json.JSONObject;

public abstract class FanStreamEntry extends BaseModel {

    public String entryId;
    public String streamableType;
    public String streamScope;
    public Date dateCreated;
    public String dateCreatedString;
    public Date streamedAt;
    public String streamedAtString;
    public Date expiresAt;
    public String expiresAtString;
    public int commentCount;
    public int votesFor;
    public int votesAgainst;
    /**
     * This field is not read by updateData here. Message and FanChallengeResponse fill it from
     * entry_action.vote.direction.
     */
    public int directionVoted;
    public String eventId;
    public String teamId;
    public int pointsAvailable;
    public int pointsEarned;
    public boolean muteVideo;

    public FanStreamEntry() {
        super();
    }

    public FanStreamEntry(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    // creates the subclass (message, trivia, fan challenge, fan challenge response) matching the streamable type
    public static FanStreamEntry createEntry(JSONObject jsonMessage) {
        // Returns null in three cases: "streamable_type" is missing or not a string, so getString
        // throws; the type is unknown; or any exception is raised while building the entry,
        // including from a null jsonMessage. Callers must check for null.
        FanStreamEntry entry = null;

        try {

            String streamableType = jsonMessage.getString(kStreamableType);
            if (streamableType.equals("Message")) {
                entry = new Message(jsonMessage);
            } else if (streamableType.equals("TriviaQuestion")) {
                // The type "TriviaQuestion" maps to TriviaChallenge, while the other three names
                // match their class names.
                entry = new TriviaChallenge(jsonMessage);
            } else if (streamableType.equals("FanChallenge")) {
                entry = new FanChallenge(jsonMessage);
            } else if (streamableType.equals("FanChallengeResponse")) {
                entry = new FanChallengeResponse(jsonMessage);
            } else {
                // An unknown type is logged and yields null, because the abstract class cannot
                // stand in as a generic entry.
                Log.w("Daldalor", "Unknown cell type received in fan stream: " + streamableType);
            }

        }
        catch (Exception ex) {
            Log.w("Daldalor", "Can't parse fan stream entry JSON: " + ex);
            entry = null;
        }

        return entry;
    }

    @Override
    protected void baseInit() {

    }

    private final static String kStreamableType = "streamable_type";
    private final static String kEntryId = "id";
    private final static String kStreamScope = "stream_scope";
    private final static String kDateCreated = "created_at";
    private final static String kStreamedAt = "streamed_at";
    private final static String kExpiresAt = "expires_at";
    private final static String kCommentCount = "comments_count";
    private final static String kVotesFor = "votes_for";
    private final static String kVotesAgainst = "votes_against";
    private final static String kEventId = "event_id";
    private final static String kTeamId = "team_id";
    /**
     * This key is protected so that subclasses can look up their own part of "entry_action".
     */
    protected final static String kEntryAction = "entry_action";
    private final static String kPointsAvailable = "points_available";
    private final static String kPointsEarned = "points_earned";

    @Override
    protected void updateData(JSONObject jsonMessage) {

        if (jsonMessage != null) {

            try {

                // Params
                entryId = stringForKeyReturnNull(kEntryId, jsonMessage);
                streamableType = stringForKeyReturnNull(kStreamableType, jsonMessage);
                streamScope = stringForKeyReturnNull(kStreamScope, jsonMessage);
                // Each date is parsed only when its string is present. A parse exception ends the
                // try: for example, a bad "streamed_at" leaves expiresAt, the counters, the event
                // and team ids and the points at their previous values.
                dateCreatedString = stringForKeyReturnNull(kDateCreated, jsonMessage);
                if (dateCreatedString != null) {
                    dateCreated = MyApp.parseDateFormat.parse(dateCreatedString);
                }
                streamedAtString = stringForKeyReturnNull(kStreamedAt, jsonMessage);
                if (streamedAtString != null) {
                    streamedAt = MyApp.parseDateFormat.parse(streamedAtString);
                }
                expiresAtString = stringForKeyReturnNull(kExpiresAt, jsonMessage);
                if (expiresAtString != null) {
                    expiresAt = MyApp.parseDateFormat.parse(expiresAtString);
                }
                commentCount = intForKey(kCommentCount, jsonMessage);
                votesFor = intForKey(kVotesFor, jsonMessage);
                votesAgainst = intForKey(kVotesAgainst, jsonMessage);
                eventId = stringForKeyReturnNull(kEventId, jsonMessage);
                teamId = stringForKeyReturnNull(kTeamId, jsonMessage);

                pointsAvailable = intForKey(kPointsAvailable, jsonMessage);
                pointsEarned = intForKey(kPointsEarned, jsonMessage);

            }
            catch (Exception ex) {
                Log.w("Daldalor", "FanStreamEntry parse failure: " + ex.toString());
            }
        }

    }

    /**
     * The default action block is an empty object, so an entry type without an override still
     * writes "entry_action": {}.
     */
    public JSONObject entryActionToJSON() {
        return new JSONObject();
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put(kEntryId, entryId);
            jsonMessage.put(kStreamableType, streamableType);
            jsonMessage.put(kStreamScope, streamScope);
            jsonMessage.put(kDateCreated, dateCreatedString);
            jsonMessage.put(kStreamedAt, streamedAtString);
            jsonMessage.put(kExpiresAt, expiresAtString);
            jsonMessage.put(kCommentCount, commentCount);
            jsonMessage.put(kVotesFor, votesFor);
            jsonMessage.put(kVotesAgainst, votesAgainst);
            jsonMessage.put(kEventId, eventId);
            jsonMessage.put(kTeamId, teamId);
            // This call dispatches to the subclass override. If that override returns null, put
            // removes the key and the output has no "entry_action".
            jsonMessage.put(kEntryAction, entryActionToJSON());
            jsonMessage.put(kPointsAvailable, pointsAvailable);
            jsonMessage.put(kPointsEarned, pointsEarned);
        } catch (Exception ex) {
            Log.w("Daldalor", ex);
        }
        return jsonMessage;
    }
}
