/*
 * Models a plain message in the fan stream: its author, its text, an optional video or image url,
 * and the fan's own vote. updateData reads the nested "message" object after the superclass has
 * parsed the shared fields, then reads the vote direction from entry_action.vote.
 * entryActionToJSON and toJSONObject write the same paths back. Two factory methods build preset
 * messages with fixed counts and a creation time relative to now, without any JSON.
 */
package com.daldalor.models.feed;

import android.util.Log;

import com.daldalor.models.User;

import java.util.Date;

import org.json.JSONObject;

public class Message extends FanStreamEntry {

    /**
     * Holds message.id, which is separate from the inherited entryId read from the top-level "id".
     */
    public String messageId;
    public User fan;
    public String content;
    public String videoUrl;
    public String imageUrl;

    public Message() {
        super();
    }

    public Message(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    @Override
    protected void baseInit() {

    }

    // Creation methods

    public static Message createFakeFanMessage() {
        Message message = new Message();
        // 1000 * 30 = 30,000 ms, so the message appears 30 seconds old. Only dateCreated is set,
        // so dateCreatedString stays null and toJSONObject writes no created_at.
        message.dateCreated = new Date(System.currentTimeMillis() - (1000 * 30));
        message.content = "Never too young to get into the game!";
        message.votesFor = 64;
        message.votesAgainst = 21;
        message.commentCount = 32;
        User fan = new User();
        fan.firstName = "Test User";
        message.fan = fan;
        return message;
    }

    public static Message createFakeVerifiedMessage() {
        Message message = new Message();
        // 1000 * 60 * 26 = 1,560,000 ms, which is 26 minutes before now.
        message.dateCreated = new Date(System.currentTimeMillis() - (1000 * 60 * 26));
        message.content = "Pic from face-off!";
        message.votesFor = 10205;
        message.votesAgainst = 210;
        message.commentCount = 404;
        User fan = new User();
        fan.firstName = "Test User";
        message.fan = fan;
        return message;
    }

    private static final String kMessage = "message";
    private static final String kId = "id";
    // Note - fan stream entry id is available as "id" above
    // Note - team id is available top level
    private static final String kFan = "fan";
    private static final String kContent = "content";
    private static final String kVideoUrl = "video_url";
    private static final String kImageUrl = "image_url";
    // Note - likes for and against are top level
    private static final String kVote = "vote";
    private static final String kDirection = "direction";

    @Override
    protected void updateData(JSONObject jsonMessage) {

        // The base fields are parsed first, so a missing "message" block still leaves the counts
        // and dates set.
        super.updateData(jsonMessage);

        if (jsonMessage != null) {

            // getJSONObject throws if "message" is missing, so neither the message fields nor
            // directionVoted are assigned.
            try {

                // Message params
                JSONObject jsonMessageObject = jsonMessage.getJSONObject(kMessage);
                content = stringForKeyReturnEmpty(kContent, jsonMessageObject);
                videoUrl = stringForKeyReturnNull(kVideoUrl, jsonMessageObject);
                imageUrl = stringForKeyReturnNull(kImageUrl, jsonMessageObject);
                messageId = stringForKeyReturnNull(kId, jsonMessageObject);
                fan = new User(jsonObjectForKey(kFan, jsonMessageObject));

                // Likes / dislikes
                JSONObject entryAction = jsonObjectForKey(FanStreamEntry.kEntryAction, jsonMessage);
                // The vote lives under entry_action, not inside the message block. If this lookup
                // throws, directionVoted keeps its previous value.
                JSONObject jsonVote = jsonObjectForKey(kVote, entryAction);
                directionVoted = intForKey(kDirection, jsonVote);
            }
            catch (Exception ex) {
                Log.w("Daldalor", "Message parse failure: " + ex.toString());
            }
        }

    }

    @Override
    public JSONObject entryActionToJSON() {
        JSONObject jsonMessage = null;
        try {
            JSONObject jsonVote = new JSONObject();
            jsonVote.put(kDirection, directionVoted);
            jsonMessage = new JSONObject();
            // This is the same vote path that updateData reads, so directionVoted survives a write
            // followed by a re-read.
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
            JSONObject jsonSubMessage = new JSONObject();
            jsonSubMessage.put(kContent, content);
            jsonSubMessage.put(kVideoUrl, videoUrl);
            jsonSubMessage.put(kImageUrl, imageUrl);
            jsonSubMessage.put(kId, messageId);
            // A null fan, as on a bare new Message, is skipped instead of written.
            if (fan != null) {
                jsonSubMessage.put(kFan, fan.toJSONObject());
            }
            jsonMessage.put(kMessage, jsonSubMessage);
        } catch (Exception ex) {
            Log.w("Daldalor", ex);
        }
        return jsonMessage;
    }
}
