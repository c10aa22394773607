package com.daldalor.models;

import android.util.Log;

import org.json.JSONObject;

/**
 * totalPoints is read from the top level. Every other count is read from the nested "breakdown"
 * object.
 */
public class Points extends BaseModel {

    private static final String kCheckIns = "check_in";
    private static final String kPosts = "post";
    private static final String kTrivia = "trivia_answer_correct";
    private static final String kChallenge = "fan_challenge";

    private static final String kTotal = "total_points";

    private static final String kVoteCastDown = "vote_cast_down";
    private static final String kVoteCastUp = "vote_cast_up";
    private static final String kVoteEarnedDown = "vote_received_down";
    private static final String kVoteEarnedUp = "vote_received_up";

    public int checkIns;
    public int postPoints;
    public int triviaPoints;
    public int challengePoints;

    public int totalPoints;

    public int voteCastDown;
    public int voteCastUp;
    public int voteReceivedDown;
    public int voteReceivedUp;

    public Points() {super();}
    public Points(JSONObject dataJSON) {
        super(dataJSON);
    }

    @Override
    protected void baseInit() {}

    @Override
    protected void updateData(JSONObject dataJSON) {
        if (dataJSON != null) {
            try {

                totalPoints = intForKey(kTotal, dataJSON);

                // A missing "breakdown" becomes an empty object, so all the counts below come out
                // as 0.
                JSONObject breakdownJSON = jsonObjectForKey("breakdown", dataJSON);
                checkIns = intForKey(kCheckIns, breakdownJSON);
                postPoints = intForKey(kPosts, breakdownJSON);
                triviaPoints = intForKey(kTrivia, breakdownJSON);
                challengePoints = intForKey(kChallenge, breakdownJSON);

                voteCastDown = intForKey(kVoteCastDown, breakdownJSON);
                voteCastUp = intForKey(kVoteCastUp, breakdownJSON);
                voteReceivedDown = intForKey(kVoteEarnedDown, breakdownJSON);
                voteReceivedUp = intForKey(kVoteEarnedUp, breakdownJSON);

            } catch (Exception e) {
                Log.w("Daldalor", "Points parse failure: " + e.toString());
            }
        }
    }

    /**
     * All counts are written at the top level, not under "breakdown". For example, total 10 with 3
     * check-ins becomes {"total_points":10,"check_in":3,...}. Parsing that shape again gives total
     * 10 and 0 check-ins.
     */
    @Override
    public JSONObject toJSONObject() {

        JSONObject json = new JSONObject();

        try {
            json.put(kCheckIns, checkIns);
            json.put(kPosts, postPoints);
            json.put(kTrivia, triviaPoints);
            json.put(kChallenge, challengePoints);
            json.put(kTotal, totalPoints);

            json.put(kVoteCastDown, voteCastDown);
            json.put(kVoteCastUp, voteCastUp);
            json.put(kVoteEarnedDown, voteReceivedDown);
            json.put(kVoteEarnedUp, voteReceivedUp);

        } catch (Exception e) {
            Log.w("Daldalor", e);
        }

        return json;
    }


    /**
     * Counts every vote received, not a net score: 4 up and 1 down gives 5.
     */
    public int votesReceivedTotal() {
        return voteReceivedUp + voteReceivedDown;
    }
}
