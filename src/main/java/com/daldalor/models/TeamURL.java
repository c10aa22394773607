/*
 * Holds one labelled team link and maps it to and from a flat JSON object with the keys "url" and
 * "label". Parsing skips a null object, and if a read throws it logs a warning and stops.
 * Serialising always returns an object, even when a put fails.
 */
package com.daldalor.models;

import android.util.Log;

import org.json.JSONObject;

public class TeamURL extends BaseModel {

    public String label;
    public String url;

    public TeamURL() {
        super();
    }

    public TeamURL(JSONObject jsonMessage) {
        super(jsonMessage);
    }

    @Override
    protected void baseInit() {
    }

    private static final String kUrl = "url";
    private static final String kLabel = "label";

    @Override
    protected void updateData(JSONObject jsonMessage) {

        if (jsonMessage != null) {

            try {

                url = stringForKeyReturnEmpty(kUrl, jsonMessage);
                label = stringForKeyReturnEmpty(kLabel, jsonMessage);
            }
            catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonMessage = new JSONObject();
        try {
            // JSONObject.put with a null value removes the key, so an unset url or label is simply
            // absent from the output.
            jsonMessage.put(kUrl, url);
            jsonMessage.put(kLabel, label);
        }
        catch (Exception e) {
            Log.w("Daldalor", e);
        }
        return jsonMessage;
    }
}
