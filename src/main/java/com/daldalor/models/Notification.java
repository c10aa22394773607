/*
 * Parses a notification from JSON: four timestamps kept both as raw strings and as Dates, a type,
 * ids, a message and the fan as a nested User. toJSONObject writes back the raw timestamp strings,
 * not the parsed Dates.
 */
package com.daldalor.models;

import android.util.Log;

import com.daldalor.MyApp;

import java.util.Date;

import org.json.JSONObject;

public class Notification extends BaseModel {

    /**
     * Only the text "comment" maps to a value; any other type text leaves type as it was (null on
     * a new object), while typeString still keeps the text.
     */
    public enum Type {
        COMMENT;
    }

    private static final String kUpdatedAt = "updated_at";
    private static final String kCreatedAt= "created_at";
    private static final String kRecordedAt = "recorded_at";
    private static final String kReadAt = "read_at";
    private static final String kType = "notification_type";
    private static final String kId = "id";
    private static final String kMessage = "message";
    private static final String kEntryId = "entry_id";
    private static final String kFan = "fan";

    public String updatedAtString;
    public String createdAtString;
    public String recordedAtString;
    public String readAtString;

    public Date updatedAt;
    public Date createdAt;
    public Date recordedAt;
    public Date readAt;

    public String typeString;
    public Type type;
    public String id;
    public String entryId;
    public String message;
    public User fan;

    public Notification() {super();}
    public Notification(JSONObject dataJSON) {
        super(dataJSON);
    }

    @Override
    protected void baseInit() {}

    @Override
    protected void updateData(JSONObject dataJSON) {
        // Dates are parsed with MyApp.parseDateFormat. All fields share one try, so a date that
        // fails to parse stops everything after it; for example, a bad created_at leaves read_at,
        // recorded_at, type, ids, message and fan unset.
        if (dataJSON != null) {
            try {
                updatedAtString = stringForKeyReturnNull(kUpdatedAt, dataJSON);
                if (updatedAtString != null) updatedAt = MyApp.parseDateFormat.parse(updatedAtString);

                createdAtString = stringForKeyReturnNull(kCreatedAt, dataJSON);
                if (createdAtString != null) createdAt = MyApp.parseDateFormat.parse(createdAtString);

                readAtString = stringForKeyReturnNull(kReadAt, dataJSON);
                if (readAtString != null) readAt = MyApp.parseDateFormat.parse(readAtString);

                recordedAtString = stringForKeyReturnNull(kRecordedAt, dataJSON);
                if (recordedAtString != null) recordedAt = MyApp.parseDateFormat.parse(recordedAtString);

                typeString = stringForKeyReturnNull(kType, dataJSON);
                if ("comment".equals(typeString)) {
                    type = Type.COMMENT;
                }

                id = stringForKeyReturnNull(kId, dataJSON);

                entryId = stringForKeyReturnNull(kEntryId, dataJSON);

                message = stringForKeyReturnEmpty(kMessage, dataJSON);

                // Always builds a User; without a fan key it is built from an empty object, so fan
                // is non-null after a parse that gets this far.
                fan = new User(jsonObjectForKey(kFan, dataJSON));

            } catch (Exception e) {
                Log.w("Daldalor", "Message parse failure: " + e.toString());
            }
        }
    }


    @Override
    public JSONObject toJSONObject() {

        JSONObject json = new JSONObject();

        try {
            // put drops null values, so timestamps that were absent are left out of the output
            // instead of written as null.
            json.put(kUpdatedAt, updatedAtString);
            json.put(kCreatedAt, createdAtString);
            json.put(kReadAt, readAtString);
            json.put(kRecordedAt, recordedAtString);
            json.put(kType, typeString);
            json.put(kId, id);
            json.put(kEntryId, entryId);
            json.put(kMessage, message);

            if (fan != null) {
                json.put(kFan, fan.toJSONObject());
            }

        } catch (Exception e) {
            Log.w("Daldalor", e);
        }

        return json;
    }
}
