/*
 * Maps a user profile between its JSON form and public fields. updateData copies nine keys into
 * fields and toJSONObject writes the same nine back, so a new key must be added to both methods.
 * Ids and the photo are read with stringForKeyReturnNull, while names, city and email use
 * stringForKeyReturnEmpty. Comment, Message and FanChallengeResponse build their nested "fan"
 * object through the JSONObject constructor.
 */
package com.daldalor.models;

import android.util.Log;

import org.json.JSONObject;

public class User extends BaseModel {

    private static final String LOG_TAG = "User";

    public String id;
    public String firstName;
    public String lastName;
    public String verifiedVoiceTeamId;
    public String location;
    public String email;
    public String profilePhoto;
    /**
     * sessionToken, facebookAccessToken and facebookUserId have no key constant. They are neither
     * read by updateData nor written by toJSONObject, so they never pass through this JSON
     * mapping.
     */
    public String sessionToken;
    public boolean showFacebookLink;
    public String facebookProfileId;

    public String facebookAccessToken;
    public String facebookUserId;

    public User() {
        super();
    }

    public User(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    @Override
    protected void baseInit() {

    }

    private static final String kId = "id";
    private static final String kFirstName = "first_name";
    private static final String kLastName = "last_name";
    private static final String kVerifiedVoiceTeamId = "verified_voice_team_id";
    /**
     * The location field is stored under the key "city", not "location".
     */
    private static final String kLocation = "city";
    private static final String kEmail = "email";
    private static final String kProfilePhoto = "profile_photo";
    private static final String kShowFacebookProfile = "show_facebook_profile";
    private static final String kFacebookProfileId = "facebook_profile_id";

    @Override
    public void updateData(JSONObject jsonMessage) {

        if (jsonMessage != null) {

            try {

                // Params
                id = stringForKeyReturnNull(kId, jsonMessage);
                // All reads run in order inside one try. If one throws, the fields after it keep
                // their previous values and only a warning is logged.
                firstName = stringForKeyReturnEmpty(kFirstName, jsonMessage);
                lastName = stringForKeyReturnEmpty(kLastName, jsonMessage);
                verifiedVoiceTeamId = stringForKeyReturnNull(kVerifiedVoiceTeamId, jsonMessage);
                location = stringForKeyReturnEmpty(kLocation, jsonMessage);
                email = stringForKeyReturnEmpty(kEmail, jsonMessage);
                profilePhoto = stringForKeyReturnNull(kProfilePhoto, jsonMessage);
                showFacebookLink = boolForKey(kShowFacebookProfile, jsonMessage);
                facebookProfileId = stringForKeyReturnNull(kFacebookProfileId, jsonMessage);

            } catch (Exception e) {
                Log.w("Daldalor", e);
            }
        }

    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put(kId, id);
            jsonMessage.put(kFirstName, firstName);
            jsonMessage.put(kLastName, lastName);
            jsonMessage.put(kVerifiedVoiceTeamId, verifiedVoiceTeamId);
            jsonMessage.put(kLocation, location);
            jsonMessage.put(kEmail, email);
            jsonMessage.put(kProfilePhoto, profilePhoto);
            // showFacebookLink is a primitive, so it is always written. Any string field that is
            // null is dropped by JSONObject.put and does not appear in the output.
            jsonMessage.put(kShowFacebookProfile, showFacebookLink);
            jsonMessage.put(kFacebookProfileId, facebookProfileId);
        } catch (Exception ex) {
            Log.w("Daldalor", ex);
        }
        return jsonMessage;
    }

}
