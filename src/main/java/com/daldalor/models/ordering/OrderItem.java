/*
 * Holds one line of an order (product id, name, quantity and subtotal), which updateData parses
 * from JSON and toJSONObject writes back under the same keys.
 */
package com.daldalor.models.ordering;

import android.util.Log;

import com.daldalor.models.BaseModel;

import org.json.JSONObject;

public class OrderItem extends BaseModel {

    public int productId;
    public String name;
    public int quantity;
    /**
     * Kept as the text received, so no numeric conversion or rounding happens here.
     */
    public String subtotal;

    /**
     * The product id travels under the key "product", not "id".
     */
    private static final String kProductId = "product";
    private static final String kName = "name";
    private static final String kQuantity = "quantity";
    private static final String kSubtotal = "sub_total";

    public OrderItem() {

    }

    public OrderItem(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    protected void baseInit() {

    }

    @Override
    protected void updateData(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Fields are read in order inside one try, so a failure keeps earlier values and skips
            // later ones.
            try {
                productId = intForKey(kProductId, jsonObject);
                name = stringForKeyReturnNull(kName, jsonObject);
                quantity =  intForKey(kQuantity, jsonObject);
                subtotal = stringForKeyReturnNull(kSubtotal, jsonObject);
            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(kProductId, productId);
            jsonObject.put(kName, name);
            jsonObject.put(kQuantity, quantity);
            jsonObject.put(kSubtotal, subtotal);
        } catch (Exception e) {
            Log.w("Daldalor", e);
        }
        return jsonObject;
    }
}
