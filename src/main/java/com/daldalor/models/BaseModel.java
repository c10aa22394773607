/*
 * Base for JSON-backed models. Each constructor runs baseInit, and the JSON constructor then calls
 * updateData, so subclasses set up defaults in baseInit and read fields in updateData. The typed
 * getters return a default for an absent key instead of throwing.
 */
package com.daldalor.models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {

    /**
     * Init Methods
     */

    public BaseModel() {
        baseInit();
    }

    /**
     * baseInit and updateData run inside this constructor, before the subclass's own field
     * initializers. A subclass field given an initializer would therefore overwrite what they set.
     */
    public BaseModel(JSONObject dataJSON) {
        baseInit();
        updateData(dataJSON);
    }

    protected abstract void baseInit();

    /*                        */
    /*   JSON Serialization   */
    /*                        */
    protected abstract void updateData(JSONObject data);

    /**
     * Returns null unless a subclass overrides it.
     */
    protected JSONObject toJSONObject() {
        return null;
    }

    /*                  */
    /*   Parse Methods  */
    /*                  */
    protected boolean isValidKey(String key, JSONObject dataJSON) {
        // get throws for a missing key, which is caught here as false. A key holding JSON null
        // counts as valid, which is why the string readers also check isNull.
        boolean isValid = false;

        try {
            if (dataJSON != null
                    && dataJSON.get(key) != null) {
                isValid = true;
            }
        } catch (JSONException e) {
            // The key is not valid, and we're returning false;  but let's not crash.
        }
        return isValid;
    }

    protected String stringForKeyReturnEmpty(String key, JSONObject dataJSON) throws JSONException {
        return isValidKey(key, dataJSON) && !dataJSON.isNull(key) ? dataJSON.getString(key) : "";
    }

    protected String stringForKeyReturnNull(String key, JSONObject dataJSON) throws JSONException {
        return isValidKey(key, dataJSON) && !dataJSON.isNull(key) ? dataJSON.getString(key) : null;
    }

    /**
     * Unlike the string readers, these do not test isNull, so a key holding JSON null reaches
     * getInt and the like, which throw JSONException to the caller.
     */
    protected int intForKey(String key, JSONObject dataJSON) throws JSONException {
        return isValidKey(key, dataJSON) ? dataJSON.getInt(key) : 0;
    }

    protected boolean boolForKey(String key, JSONObject dataJSON) throws JSONException {
        return isValidKey(key, dataJSON) ? dataJSON.getBoolean(key) : false;
    }

    protected double doubleForKey(String key, JSONObject dataJSON) throws JSONException {
        return isValidKey(key, dataJSON) ? dataJSON.getDouble(key) : 0;
    }

    protected long longForKey(String key, JSONObject dataJSON) throws JSONException {
        return isValidKey(key, dataJSON) ? dataJSON.getLong(key) : 0;
    }

    /**
     * A missing key yields a new empty object or array, so callers can read from or loop over the
     * result without a null check.
     */
    protected JSONObject jsonObjectForKey(String key, JSONObject dataJSON) throws JSONException {
        return isValidKey(key, dataJSON) ? dataJSON.getJSONObject(key) : new JSONObject();
    }

    protected JSONArray jsonArrayForKey(String key, JSONObject dataJSON) throws JSONException {
        return isValidKey(key, dataJSON) ? dataJSON.getJSONArray(key) : new JSONArray();
    }

}
