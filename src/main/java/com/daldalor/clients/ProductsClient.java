/*
 * Fetches the products offered at one event with an authenticated GET and gives the caller an
 * ArrayList of Product models built from the reply. The request carries the current user's session
 * token. The listener reads the "products" array inside the "data" object and builds one Product
 * per element, keeping the array order. A null or empty body, a missing "data" key, a JSON error
 * or a transport error each end in the fail callback.
 */
package com.daldalor.clients;

import android.util.Log;

import com.daldalor.MyApp;
import com.daldalor.R;
import com.daldalor.managers.UserManager;
import com.daldalor.models.ordering.Product;
import com.daldalor.networking.GETRequest;
import com.daldalor.networking.ResponseListener;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductsClient extends BaseClient {

    public ProductsClient(ClientListener clientListener) {
        super(clientListener);
    }

    public void getProducts(String eventId) {
        // The event id and the built URL are logged at debug level before the request is sent.
        Log.d("Daldalor", eventId);
        String url = String.format("%sevents/%s/products", MyApp.getContext().getString(R.string.api_url), eventId);
        Log.d("Daldalor", url);
        // currentUser is dereferenced for its session token, so a user must be logged in before
        // this call.
        new GETRequest(url, getProductsResponseListener).execute(UserManager.getInstance().currentUser.sessionToken);
    }

    private ResponseListener getProductsResponseListener = new ResponseListener() {

        public void didReceiveResponse(String responseBody) {
            if (responseBody != null && !responseBody.equals("")) {
                try {
                    JSONObject json = new JSONObject(responseBody);

                    // Check for 'data' field
                    if (!json.has("data")) {
                        Log.d("Daldalor", "Failed to get products. No data.");
                        callFailListener();
                    } else {
                        Log.d("Daldalor", "Received products from API");

                        // JSON Data
                        JSONObject dataJSONObject = json.getJSONObject("data");

                        // An empty "products" array still reports success, with an empty list, so
                        // the caller decides how to handle a menu with no items.
                        ArrayList<Product> products = new ArrayList<Product>();

                        // getJSONArray throws if "products" is absent or is not an array. The
                        // catch below then reports failure without the "No data" log.
                        JSONArray productArray = dataJSONObject.getJSONArray("products");
                        for (int i = 0; i < productArray.length(); i++) {
                            JSONObject productJSON = productArray.getJSONObject(i);
                            Product product = new Product(productJSON);
                            products.add(product);
                        }

                        callSuccessListener(products);
                    }
                } catch (Exception e) {
                    callFailListener();
                    Log.w("Daldalor", e);
                }
            } else {
                Log.d("Daldalor", "Failed to get products.");
                callFailListener();
            }

        }
        public void errorReceivingResponse() {
            callFailListener();
            Log.d("Daldalor", "Failed to get products. Error receiving response.");
        }
    };
}
