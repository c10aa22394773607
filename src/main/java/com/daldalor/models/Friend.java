/*
 * Holds a friend entry read from JSON (id, name, points and photo) and writes the same four keys
 * back out.
 */
package com.daldalor.models;

import android.util.Log;

import org.json.JSONObject;

public class Friend extends BaseModel {

    private static final String LOG_TAG = "User";

    private static final String kId = "id";
    private static final String kName = "name";
    private static final String kPoints = "points";
    private static final String kProfilePhoto = "profile_photo";

    public String id;
    public String name;
    public int points;
    public String profilePhoto;

    public Friend() {super();}


    public Friend(JSONObject dataJSON) {
        super(dataJSON);
    }


    @Override
    protected void baseInit() {
    }


    /*                        */
    /*   JSON Serialization   */
    /*                        */
    @Override
    public void updateData(JSONObject dataJSON) {
        // A null argument leaves every field unchanged. Fields are read in order, so if points
        // holds a non-numeric value the exception skips profilePhoto, which keeps its previous
        // value.
        if (dataJSON != null) {
            try {
                id = stringForKeyReturnNull(kId, dataJSON);
                name = stringForKeyReturnEmpty(kName, dataJSON);
                points = intForKey(kPoints, dataJSON);
                profilePhoto = stringForKeyReturnNull(kProfilePhoto, dataJSON);

            } catch (Exception e) {
                Log.w("Daldalor", e);
            }
        }

    }

    @Override
    public JSONObject toJSONObject() {

        JSONObject json = new JSONObject();

        try {

            // put drops a null value, so a null id or photo is left out of the output rather than
            // written as null.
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
