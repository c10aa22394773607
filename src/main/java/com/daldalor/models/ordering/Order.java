/*
 * Represents a placed order read from JSON: its number, payment token, customer, seat, total and a
 * list of OrderItem lines. updateData keeps the raw status text and also maps it to the Status
 * enum through setStatusFromString. It then builds one OrderItem per element of the products
 * array. toJSONObject writes the same keys back, re-emitting the raw status text and each item's
 * own JSON.
 */
package com.daldalor.models.ordering;

import android.util.Log;

import com.daldalor.models.BaseModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Order extends BaseModel {

    /**
     * Server statuses as enum values; the mapping from text is in setStatusFromString.
     */
    public enum Status {

        PENDING,

        OPEN,
        OUT,
        CLOSED,
        RERUN,
        CANCELLED_ORDER,
        CANCELLED_TRANSACTION

    }

    public int id;
    public String orderNumber;
    public Status status;
    /**
     * The status text exactly as received. toJSONObject writes this rather than status, so
     * unrecognised values survive a round trip.
     */
    public String statusString;
    public String paymentToken;
    public String section;
    public String row;
    public String seat;
    public String total;
    public String fanId;
    public String name;

    public ArrayList<OrderItem> orderItems;

    private static final String kId = "id";
    private static final String kStatus = "status";
    private static final String kOrderNumber = "order_number";
    private static final String kPaymentToken = "payment_token";
    private static final String kFanId = "fan_id";
    private static final String kName = "name";
    private static final String kSection = "section";
    private static final String kRow = "row";
    private static final String kSeat = "seat";
    private static final String kTotal = "total";
    private static final String kProducts = "products";

    public Order() {

    }

    public Order(JSONObject jsonObject) {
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
                // An unknown or missing status leaves status at its previous value, which is null
                // on a new order.
                statusString = stringForKeyReturnNull(kStatus, jsonObject);
                setStatusFromString(statusString);

                orderNumber = stringForKeyReturnNull(kOrderNumber, jsonObject);
                paymentToken = stringForKeyReturnNull(kPaymentToken, jsonObject);
                fanId = stringForKeyReturnNull(kFanId, jsonObject);
                name = stringForKeyReturnNull(kName, jsonObject);
                section = stringForKeyReturnNull(kSection, jsonObject);
                row = stringForKeyReturnNull(kRow, jsonObject);
                seat = stringForKeyReturnNull(kSeat, jsonObject);
                total = stringForKeyReturnNull(kTotal, jsonObject);

                // Handle order items/products
                JSONArray orderItemsJSON = jsonArrayForKey(kProducts, jsonObject);

                // A fresh list replaces the old one before the loop, so if an element fails to
                // parse, the order keeps only the items read before it.
                orderItems = new ArrayList<>();

                for (int i = 0; i < orderItemsJSON.length(); i++) {
                    // Each element must be a JSON object; getJSONObject throws otherwise, and the
                    // catch ends parsing.
                    JSONObject orderItemJSON = orderItemsJSON.getJSONObject(i);
                    OrderItem orderItem = new OrderItem(orderItemJSON);
                    orderItems.add(orderItem);
                }

                Log.d("Daldalor", "Order items size: " + orderItems.size());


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
            jsonObject.put(kStatus, statusString);
            jsonObject.put(kOrderNumber, orderNumber);
            jsonObject.put(kPaymentToken, paymentToken);
            jsonObject.put(kFanId, fanId);
            jsonObject.put(kName, name);
            jsonObject.put(kSection, section);
            jsonObject.put(kRow, row);
            jsonObject.put(kSeat, seat);
            jsonObject.put(kTotal, total);

            JSONArray jsonArray = new JSONArray();

            // orderItems is null on an order made with the no-argument constructor and never
            // parsed. The loop then throws, the catch logs it, and the products key is left out.
            for (OrderItem orderItem : orderItems) {
                jsonArray.put(orderItem.toJSONObject());
            }

            jsonObject.put(kProducts, jsonArray);

        } catch (Exception e) {
            Log.w("Daldalor", e);
        }
        return jsonObject;
    }

    /**
     * Two-word statuses use a space, as in "cancelled order".
     */
    private void setStatusFromString(String statusString) {
        if (statusString != null) {
            // Matching is exact and case-sensitive, with no default branch: "Open" or an unlisted
            // value leaves status unchanged.
            switch(statusString) {
                case "open":
                    status = Status.OPEN;
                    break;
                case "pending":
                    status = Status.PENDING;
                    break;
                case "out":
                    status = Status.OUT;
                    break;
                case "closed":
                    status = Status.CLOSED;
                    break;
                case "rerun":
                    status = Status.RERUN;
                    break;
                case "cancelled order":
                    status = Status.CANCELLED_ORDER;
                    break;
                case "cancelled transaction":
                    status = Status.CANCELLED_TRANSACTION;
                    break;
            }
        }
    }
}
