/*
 * Holds one entry read from JSON (id, name, photo and points), all kept as strings, and writes the
 * same four keys back out.
 */
package com.daldalor.models;

import android.util.Log;

import org.json.JSONObject;

public class SuperFan extends BaseModel {

    private static final String kId = "id";
    private static final String kName = "name";
    private static final String kProfilePhoto = "profile_photo";
    private static final String kPoints = "points";

    public String id;
    public String name;
    public String profilePhoto;
    /**
     * Kept as a String: stringForKeyReturnNull coerces a JSON number, so 120 is stored as "120",
     * and a JSON null gives null instead of throwing as intForKey would.
     */
    public String points;

    public SuperFan() {super();}
    public SuperFan(JSONObject dataJSON) {
        super(dataJSON);
    }

    @Override
    protected void baseInit() {}

    @Override
    protected void updateData(JSONObject dataJSON) {
        if (dataJSON != null) {
            try {

                id = stringForKeyReturnNull(kId, dataJSON);
                // name falls back to an empty string, while id, points and photo fall back to
                // null.
                name = stringForKeyReturnEmpty(kName, dataJSON);
                points = stringForKeyReturnNull(kPoints, dataJSON);
                profilePhoto = stringForKeyReturnNull(kProfilePhoto, dataJSON);

            } catch (Exception e) {
                Log.w("Daldalor", "Points parse failure: " + e.toString());
            }
        }
    }

    @Override
    public JSONObject toJSONObject() {

        JSONObject json = new JSONObject();

        try {
            json.put(kId, id);
            json.put(kName, name);
            json.put(kPoints, points);
            json.put(kProfilePhoto, profilePhoto);

        } catch (Exception e) {
            Log.w("Daldalor", e);
        }

        return json;
    }
}
