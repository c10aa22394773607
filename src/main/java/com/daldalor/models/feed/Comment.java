/*
 * Models a comment and its author. updateData reads the id, the content, the creation time and a
 * nested "fan" object, and parses the time into a Date while keeping the raw string. toJSONObject
 * writes the raw string back instead of formatting dateCreated, so the output matches the text
 * that was received.
 */
package com.daldalor.models.feed;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.models.BaseModel;
import com.daldalor.models.User;

import java.util.Date;

import org.json.JSONObject;

public class Comment extends BaseModel {

    public String id;
    public Date dateCreated;
    public String dateCreatedString;
    public String content;
    public User fan;

    public Comment() {
        super();
    }

    public Comment(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    @Override
    protected void baseInit() {

    }

    private static final String kId = "id";
    private static final String kDateCreated = "created_at";
    private static final String kContent = "content";
    private static final String kFan = "fan";

    @Override
    protected void updateData(JSONObject jsonMessage) {

        if (jsonMessage != null) {

            try {

                // Params
                id = stringForKeyReturnNull(kId, jsonMessage);
                dateCreatedString = stringForKeyReturnNull(kDateCreated, jsonMessage);
                if (dateCreatedString != null) {
                    // The date is parsed only when the string is present. A parse exception ends
                    // the try, which leaves content and fan unset.
                    dateCreated = MyApp.parseDateFormat.parse(dateCreatedString);
                }
                content = stringForKeyReturnEmpty(kContent, jsonMessage);
                // Once this line is reached, fan always gets a new User built from the nested
                // object, so it is not null after a parse that gets this far.
                fan = new User(jsonObjectForKey(kFan, jsonMessage));

            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }

    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonMessage = new JSONObject();
        try {
            jsonMessage.put(kId, id);
            jsonMessage.put(kContent, content);
            jsonMessage.put(kDateCreated, dateCreatedString);
            // If fan is null, fan.toJSONObject() throws inside the try. The id, content and date
            // already put stay in the result, the "fan" key is left out, and a warning is logged.
            jsonMessage.put(kFan, fan.toJSONObject());
        } catch (Exception ex) {
            Log.w("Daldalor", ex);
        }
        return jsonMessage;
    }
}
