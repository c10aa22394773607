/*
 * Models a trivia question in the fan stream together with its answer options. updateData reads
 * the question, the answers and the counts from the "trivia_question" object, and each answer
 * object is parsed by TriviaChallengeAnswer. It also reads the id of the answer the fan chose from
 * entry_action.trivia_answer. toJSONObject writes the question block back, and the superclass asks
 * entryActionToJSON for the chosen answer. triviaChallengeState is set in baseInit and is not read
 * from or written to JSON here.
 */
package com.daldalor.models.feed;

import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class TriviaChallenge extends FanStreamEntry {

    public String id;
    public int points;
    public String question;
    public int correctAnswerCount;
    public int incorrectAnswerCount;
    public ArrayList<TriviaChallengeAnswer> answers;
    public TriviaChallengeState triviaChallengeState;
    public String triviaAnswerChosen; // id of the chosen answer, read from the entry action

    public TriviaChallenge() {
        super();
    }

    public TriviaChallenge(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    @Override
    protected void baseInit() {
        // These are the only defaults this class sets. triviaAnswerChosen is replaced whenever
        // updateData reaches entry_action.trivia_answer.
        triviaAnswerChosen = "";
        triviaChallengeState = TriviaChallengeState.Active;
    }

    private static final String kQuestion = "question";
    private static final String kAnswers = "trivia_answers";
    private static final String kId = "id"; // this is trivia identifier, not fan/entry identifier
    // Note - team id is available top level
    private static final String kCorrectAnswerCount = "correct_answer_count";
    private static final String kIncorrectAnswerCount = "incorrect_answer_count";
    private static final String kTriviaAnswerChosen = "trivia_answer";

    private final static String kPoints = "points";

    @Override
    protected void updateData(JSONObject jsonMessage) {

        super.updateData(jsonMessage);

        if (jsonMessage != null) {

            // getJSONObject throws when "trivia_question" is absent. The question fields and
            // points are then not set, and answers stays as it was.
            try {

                // Question params
                JSONObject jsonQuestion = jsonMessage.getJSONObject("trivia_question");
                id = stringForKeyReturnNull(kId, jsonQuestion);
                question = stringForKeyReturnEmpty(kQuestion, jsonQuestion);

                // Answers
                JSONArray jsonAnswers = jsonArrayForKey(kAnswers, jsonQuestion);
                // The list is sized to the array and filled in order, so answers.get(i) matches
                // array index i. A non-object element makes getJSONObject(i) throw, which ends
                // parsing with a partly filled list.
                answers = new ArrayList<TriviaChallengeAnswer>(jsonAnswers.length());
                for (int i = 0; i < jsonAnswers.length(); i++) {
                    JSONObject jsonAnswer = jsonAnswers.getJSONObject(i);
                    TriviaChallengeAnswer answer = new TriviaChallengeAnswer(jsonAnswer);
                    answers.add(answer);
                }

                correctAnswerCount = intForKey(kCorrectAnswerCount, jsonQuestion);
                incorrectAnswerCount = intForKey(kIncorrectAnswerCount, jsonQuestion);

                // Order matters: points is read after these entry-action lookups. An exception
                // here leaves points unset, even though its value sits in the question block.
                JSONObject entryAction = jsonObjectForKey(FanStreamEntry.kEntryAction, jsonMessage);
                JSONObject trivia = jsonObjectForKey(kTriviaAnswerChosen, entryAction);
                triviaAnswerChosen = stringForKeyReturnEmpty(kId, trivia);

                // Other
                points = intForKey(kPoints, jsonQuestion);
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
            JSONObject jsonAnswer = new JSONObject();
            // Writes the chosen id under entry_action.trivia_answer.id, the same path that
            // updateData reads it from.
            jsonAnswer.put(kId, triviaAnswerChosen);
            jsonMessage = new JSONObject();
            jsonMessage.put(kTriviaAnswerChosen, jsonAnswer);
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
            JSONObject jsonQuestion = new JSONObject();
            jsonQuestion.put(kId, id);
            jsonQuestion.put(kQuestion, question);
            JSONArray jsonAnswers = new JSONArray();
            // If answers is null, this loop throws. The catch logs it, and the result keeps the
            // base fields but has no "trivia_question".
            for (TriviaChallengeAnswer answer : answers) {
                jsonAnswers.put(answer.toJSONObject());
            }
            jsonQuestion.put(kAnswers, jsonAnswers);
            jsonQuestion.put(kCorrectAnswerCount, correctAnswerCount);
            jsonQuestion.put(kIncorrectAnswerCount, incorrectAnswerCount);
            jsonQuestion.put(kPoints, points);
            jsonMessage.put("trivia_question", jsonQuestion);
        } catch (Exception ex) {
            Log.w("Daldalor", ex);
        }
        return jsonMessage;
    }

    /**
     * The four states a question can be in for the fan. Only Active is assigned in this class.
     */
    public enum TriviaChallengeState {
        Active,
        Expired,
        AnsweredIncorrect,
        AnsweredCorrect
    }
}
