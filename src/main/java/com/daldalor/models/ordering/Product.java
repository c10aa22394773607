/*
 * Describes a purchasable item with id, name, description, price text, availability and photo URL,
 * parsed from JSON and written back under the same keys.
 */
package com.daldalor.models.ordering;

import android.util.Log;

import com.daldalor.models.BaseModel;

import org.json.JSONObject;

public class Product extends BaseModel {

    public int id;
    public String name;
    public String description;
    /**
     * Kept as the text received, with no numeric parsing.
     */
    public String price;
    public boolean available;
    public String photoUrl;

    /**
     * Not part of the JSON: neither updateData nor toJSONObject touches it, so it starts at 0 and
     * only callers set it.
     */
    public int quantity;

    private static final String kId = "id";
    private static final String kName = "name";
    private static final String kDescription = "description";
    private static final String kPhotoUrl = "photo_url";
    private static final String kPrice = "price";
    private static final String kAvailable = "available";

    public Product() {

    }

    public Product(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void baseInit() {

    }

    @Override
    protected void updateData(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                id = intForKey(kId, jsonObject);
                name = stringForKeyReturnNull(kName, jsonObject);
                // description uses the ReturnEmpty helper, while the other strings use ReturnNull.
                description = stringForKeyReturnEmpty(kDescription, jsonObject);
                price = stringForKeyReturnNull(kPrice, jsonObject);
                available = boolForKey(kAvailable, jsonObject);
                photoUrl = stringForKeyReturnNull(kPhotoUrl, jsonObject);

            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(kId, id);
            jsonObject.put(kName, name);
            jsonObject.put(kDescription, description);
            jsonObject.put(kPrice, price);
            jsonObject.put(kAvailable, available);
            jsonObject.put(kPhotoUrl, photoUrl);
        } catch (Exception e) {
            Log.w("Daldalor", e);
        }
        return jsonObject;
    }

}
