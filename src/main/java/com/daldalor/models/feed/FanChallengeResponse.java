/*
 * Models a fan's response to a challenge as a fan stream entry. After the superclass reads the
 * top-level fields, updateData reads the content, the media urls, the earned points and a nested
 * author from "fan_challenge_response". It then reads the fan's vote direction from
 * entry_action.vote. entryActionToJSON writes that direction back under the same path and
 * toJSONObject adds the response block, so serialised output parses back into the same fields.
 */
package com.daldalor.models.feed;

import android.util.Log;

import com.daldalor.models.User;

import org.json.JSONObject;

public class FanChallengeResponse extends FanStreamEntry {

    public FanChallengeResponse() {
        super();
    }

    public FanChallengeResponse(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    @Override
    protected void baseInit() {

    }

    private static final String kFanChallengeResponse = "fan_challenge_response";
    private static final String kFanChallengeId = "fan_challenge_id";
    private static final String kContent = "content";
    private static final String kVideoUrl = "video_url";
    private static final String kImageUrl = "image_url";
    private static final String kPointsEarned = "points_earned";
    private static final String kVote = "vote";
    private static final String kDirection = "direction";
    private static final String kFan = "fan";

    public String fanChallengeId;
    public String content;
    public String videoUrl;
    public String imageUrl;
    /**
     * This pointsEarned hides the inherited field of the same name. It holds
     * fan_challenge_response.points_earned, while FanStreamEntry.pointsEarned holds the top-level
     * value.
     */
    public int pointsEarned;
    public User fan;

    @Override
    protected void updateData(JSONObject jsonMessage) {
        super.updateData(jsonMessage);
        if (jsonMessage != null) {
            // A missing "fan_challenge_response" object makes getJSONObject throw. None of this
            // class's fields are then set, including directionVoted, although the base fields
            // already are.
            try {
                // fan challenge response params
                JSONObject jsonFanChallenge = jsonMessage.getJSONObject(kFanChallengeResponse);
                fanChallengeId = stringForKeyReturnNull(kFanChallengeId, jsonFanChallenge);
                content = stringForKeyReturnEmpty(kContent, jsonFanChallenge);
                videoUrl = stringForKeyReturnNull(kVideoUrl, jsonFanChallenge);
                imageUrl = stringForKeyReturnNull(kImageUrl, jsonFanChallenge);
                pointsEarned = intForKey(kPointsEarned, jsonFanChallenge);
                fan = new User(jsonObjectForKey(kFan, jsonFanChallenge));
                // directionVoted is declared in FanStreamEntry and filled here from
                // entry_action.vote.direction. If either lookup throws, it keeps its previous
                // value.
                JSONObject entryAction = jsonObjectForKey(FanStreamEntry.kEntryAction, jsonMessage);
                JSONObject jsonVote = jsonObjectForKey(kVote, entryAction);
                directionVoted = intForKey(kDirection, jsonVote);
            }
            catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    @Override
    public JSONObject entryActionToJSON() {
        JSONObject jsonMessage = null;
        try {
            JSONObject jsonVote = new JSONObject();
            // directionVoted is an int, so the vote block is always written, with 0 when nothing
            // was parsed.
            jsonVote.put(kDirection, directionVoted);
            jsonMessage = new JSONObject();
            jsonMessage.put(kVote, jsonVote);
        } catch (Exception ex) {
            Log.w("Daldalor", ex);
            jsonMessage = null;
        }
        return jsonMessage;
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonMessage = super.toJSONObject();
        try {
            JSONObject jsonFanChallengeResponse = new JSONObject();
            jsonFanChallengeResponse.put(kFanChallengeId, fanChallengeId);
            jsonFanChallengeResponse.put(kContent, content);
            jsonFanChallengeResponse.put(kVideoUrl, videoUrl);
            jsonFanChallengeResponse.put(kImageUrl, imageUrl);
            jsonFanChallengeResponse.put(kPointsEarned, pointsEarned);
            // The fan is optional on output: a null fan leaves the key out instead of throwing.
            if (fan != null) {
                jsonFanChallengeResponse.put(kFan, fan.toJSONObject());
            }
            jsonMessage.put(kFanChallengeResponse, jsonFanChallengeResponse);
        } catch (Exception ex) {
            Log.w("Daldalor", ex);
        }
        return jsonMessage;
    }
}
