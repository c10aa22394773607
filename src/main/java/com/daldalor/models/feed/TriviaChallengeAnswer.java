/*
 * Represents one answer option of a trivia question; TriviaChallenge builds one from each element
 * of the question's answers array. updateData reads the id, the text, the correctness flag and the
 * image url, and toJSONObject adds nothing to what BaseModel produces.
 */
package com.daldalor.models.feed;

import android.util.Log;

import com.daldalor.models.BaseModel;

import org.json.JSONObject;

public class TriviaChallengeAnswer extends BaseModel {

    public String id;
    public String answer;
    public Boolean isCorrectAnswer;
    public String imageURL;
    private static final String LOG_TAG = "TriviaChallenge";

    public TriviaChallengeAnswer() {
        super();
    }

    public TriviaChallengeAnswer(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    @Override
    protected void baseInit() {

    }

    private static final String kID = "id";
    private static final String kAnswer = "answer";
    private static final String kCorrectAnswer = "correct_answer";
    private static final String kImage = "answer_image";

    @Override
    protected void updateData(JSONObject jsonMessage) {

        if (jsonMessage != null) {

            try {

                // Params
                id = stringForKeyReturnNull(kID, jsonMessage);
                answer = stringForKeyReturnEmpty(kAnswer, jsonMessage);
                // The flag is stored in a boxed Boolean assigned from boolForKey. If an earlier
                // read throws, it is left unset.
                isCorrectAnswer = boolForKey(kCorrectAnswer, jsonMessage);
                imageURL = stringForKeyReturnNull(kImage, jsonMessage);
            }
            catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    @Override
    public JSONObject toJSONObject() {
        // Delegates to BaseModel, so this class writes none of id, answer, the correct flag or the
        // image url. TriviaChallenge.toJSONObject uses this method for each answer.
        return super.toJSONObject();
    }

}
