/*
 * Reads a user's point counts: total_points at the top level, and the per-activity and vote counts
 * from a nested breakdown object, each defaulting to 0 when missing.
 */
package com.daldalor.models;

import android.util.Log;

import org.json.JSONObject;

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

    /**
     * Read from breakdown; totalPoints is read separately and is never computed from these.
     */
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

                // A missing breakdown yields an empty object, so all eight counts fall to 0 while
                // the total is still read. A JSON null in any count throws inside intForKey and,
                // through the shared try, leaves that count and every later one at their previous
                // values.
                totalPoints = intForKey(kTotal, dataJSON);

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
     * Written in the shape updateData reads: the total at the top level, every other count under
     * "breakdown".
     */
    @Override
    public JSONObject toJSONObject() {

        JSONObject json = new JSONObject();

        try {
            JSONObject breakdownJSON = new JSONObject();
            breakdownJSON.put(kCheckIns, checkIns);
            breakdownJSON.put(kPosts, postPoints);
            breakdownJSON.put(kTrivia, triviaPoints);
            breakdownJSON.put(kChallenge, challengePoints);
            json.put(kTotal, totalPoints);

            breakdownJSON.put(kVoteCastDown, voteCastDown);
            breakdownJSON.put(kVoteCastUp, voteCastUp);
            breakdownJSON.put(kVoteEarnedDown, voteReceivedDown);
            breakdownJSON.put(kVoteEarnedUp, voteReceivedUp);
            json.put("breakdown", breakdownJSON);

        } catch (Exception e) {
            Log.w("Daldalor", e);
        }

        return json;
    }


    /**
     * Plain sum of votes received in both directions: 5 up and 2 down give 7, not a net 3.
     */
    public int votesReceivedTotal() {
        return voteReceivedUp + voteReceivedDown;
    }
}
