/*
 * Reads one order and creates orders for an event through the REST API. getOrder GETs
 * "events/<eventId>/orders/<orderId>". createOrder POSTs a JSON body with section, row, seat,
 * payment token and product items to "events/<eventId>/orders". Both requests carry the current
 * user's session token, and both responses are parsed from "data" into an Order for the
 * ClientListener. Failure to build the body, an empty response, a missing "data" key, a parse
 * error or a transport error ends in didFail.
 */
package com.daldalor.clients;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.managers.UserManager;
import com.daldalor.models.ordering.Order;
import com.daldalor.models.ordering.OrderItem;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.POSTRequest;
import com.daldalor.networking.ResponseListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderClient extends BaseClient {

    public OrderClient(ClientListener clientListener) {
        super(clientListener);
    }

    public void getOrder(String eventId, int orderId) {
        // orderId is an int formatted with %s, which prints its decimal value: eventId "e1" and
        // orderId 12 give "events/e1/orders/12".
        String url = String.format("%sevents/%s/orders/%s", MyApp.getContext().getString(R.string.api_url), eventId, orderId);

        new GETRequest(url, getOrderResponseListener).execute(UserManager.getInstance().currentUser.sessionToken);
    }

    /**
     * Expects "data" to be a single order object, parsed by the same Order constructor that
     * handles the create response.
     */
    private ResponseListener getOrderResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        Log.d("Daldalor", "Received order data from API");
                        Order order = new Order(json.getJSONObject("data"));
                        callSuccessListener(order);
                    } else {
                        Log.d("Daldalor", "Failed to get order. No data.");
                        callFailListener();
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to get order.");
                callFailListener();
            }
        }

        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to get points. Error receiving response.");
        }
    };


    /**
     * The order must be non-null, and it supplies section, row, seat, paymentToken and orderItems.
     * Each OrderItem is serialized by its own toJSONObject.
     */
    public void createOrder(String eventId, Order order) {
        String url = String.format("%sevents/%s/orders", MyApp.getContext().getString(R.string.api_url), eventId);

        JSONObject requestBody = new JSONObject();
        try {
            // With Android's JSONObject, putting a null value removes the key instead of writing
            // null. So a null section, row, seat or paymentToken would simply be absent from the
            // body.
            requestBody.put("section", order.section);
            requestBody.put("row", order.row);
            requestBody.put("seat", order.seat);
            requestBody.put("payment_token", order.paymentToken);

            // Products keep the iteration order of order.orderItems, and an empty list sends
            // "products": [].
            JSONArray jsonArray = new JSONArray();
            for (OrderItem orderItem : order.orderItems) {
                jsonArray.put(orderItem.toJSONObject());
            }
            requestBody.put("products", jsonArray);

            // The request is sent only after the whole body has been built. If any step above
            // throws, including on a null orderItems, nothing is sent and the fail listener runs.
            new POSTRequest(url, requestBody.toString(), createOrderResponseListener).execute(UserManager.getInstance().currentUser.sessionToken);
        } catch (Exception e) {
            Log.d("Daldalor", "Failed to create request body for createComment");
            callFailListener();
        }
    }

    /**
     * The created order comes back in "data" and is delivered as a new Order object, separate from
     * the one passed to createOrder.
     */
    private ResponseListener createOrderResponseListener = new ResponseListener() {
        @Override
        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);
                    if (json.has("data")) {
                        JSONObject data = json.getJSONObject("data");
                        Log.d("Daldalor", "Created order");
                        Order order = new Order(data);
                        callSuccessListener(order);
                    } else {
                        Log.d("Daldalor", "Failed to create order. No data.");
                        callFailListener();
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to create order.");
                callFailListener();
            }
        }

        @Override
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to create order. Error receiving response.");
        }
    };

}
