/*
 * Models a fan-challenge entry of the fan stream on top of FanStreamEntry. updateData first lets
 * the superclass read the top-level entry fields. It then reads the challenge details from the
 * nested "fan_challenge" object and the fan's response ids from entry_action.fan_challenge.
 * toJSONObject mirrors this: the superclass writes the top-level fields and calls the overridden
 * entryActionToJSON for "entry_action", and this class adds the "fan_challenge" block, so a
 * written object parses back into the same fields.
 */
package com.daldalor.models.feed;

import android.util.Log;

import org.json.JSONObject;

public class FanChallenge extends FanStreamEntry {

    public FanChallenge() {
        super();
    }

    public FanChallenge(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    @Override
    protected void baseInit() {

    }

    private final static String kFanChallenge = "fan_challenge";
    private final static String kId = "id";
    private final static String kChallenge = "challenge";
    private final static String kTeamId = "team_id";
    private final static String kPoints = "points";
    private final static String kChallengeIdentifier = "challenge_identifier";
    private final static String kFanChallengeResponseId = "fan_challenge_response_id";
    private final static String kFanChallengeResponseEntryId = "fan_challenge_response_entry_id";

    public String id;
    public String challenge;
    /**
     * This teamId hides FanStreamEntry.teamId. Inside this class the name refers to the value
     * under fan_challenge, while the inherited field keeps the top-level team_id, and each is
     * written back to its own place.
     */
    public String teamId;
    public int points;
    public String challengeIdentifier;
    public String fanChallengeResponseId;
    public String fanChallengeResponseEntryId;

    @Override
    protected void updateData(JSONObject jsonMessage) {
        // Calling super first fills the shared entry fields, even when the challenge block below
        // is missing or malformed.
        super.updateData(jsonMessage);
        if (jsonMessage != null) {
            // getJSONObject throws when "fan_challenge" is absent or is not an object, which ends
            // the try before any challenge field is set.
            try {
                // fan challenge params
                JSONObject jsonFanChallenge = jsonMessage.getJSONObject(kFanChallenge);
                id = stringForKeyReturnNull(kId, jsonFanChallenge);
                challenge = stringForKeyReturnEmpty(kChallenge, jsonFanChallenge);
                teamId = stringForKeyReturnNull(kTeamId, jsonFanChallenge);
                points = intForKey(kPoints, jsonFanChallenge);
                challengeIdentifier = stringForKeyReturnNull(kChallengeIdentifier, jsonFanChallenge);
                // get fan response info from entry action, fan challenge
                JSONObject entryAction = jsonObjectForKey(FanStreamEntry.kEntryAction, jsonMessage);
                // The response ids come from the entry_action object, not from the challenge
                // block. Both places use the same key, "fan_challenge".
                JSONObject jsonEntryFanChallenge = jsonObjectForKey(kFanChallenge, entryAction);
                fanChallengeResponseId = stringForKeyReturnNull(kFanChallengeResponseId, jsonEntryFanChallenge);
                fanChallengeResponseEntryId = stringForKeyReturnNull(kFanChallengeResponseEntryId, jsonEntryFanChallenge);
            }
            catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    /**
     * FanStreamEntry.toJSONObject calls this to build "entry_action". On failure it returns null,
     * and put then removes that key from the output.
     */
    @Override
    public JSONObject entryActionToJSON() {
        JSONObject jsonMessage = null;
        try {
            JSONObject jsonFanChallenge = new JSONObject();
            jsonFanChallenge.put(kFanChallengeResponseId, fanChallengeResponseId);
            jsonFanChallenge.put(kFanChallengeResponseEntryId, fanChallengeResponseEntryId);
            jsonMessage = new JSONObject();
            jsonMessage.put(kFanChallenge, jsonFanChallenge);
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
            JSONObject jsonFanChallenge = new JSONObject();
            jsonFanChallenge.put(kId, id);
            jsonFanChallenge.put(kChallenge, challenge);
            jsonFanChallenge.put(kTeamId, teamId);
            // points is a primitive, so it is always written, as 0 if it was never parsed. Null
            // strings are dropped by put.
            jsonFanChallenge.put(kPoints, points);
            jsonFanChallenge.put(kChallengeIdentifier, challengeIdentifier);
            jsonMessage.put(kFanChallenge, jsonFanChallenge);
        } catch (Exception ex) {
            Log.w("Daldalor", ex);
        }
        return jsonMessage;
    }
}
