/*
 * Holds card details (number, name, expiry month and year, and CVV) along with a payment type, and
 * converts them to and from JSON. getStripeCard passes the number, expiry and CVV to the Stripe
 * Card constructor; the name on the card is not passed.
 */
package com.daldalor.models.ordering;

import android.util.Log;

import com.daldalor.models.BaseModel;
import com.stripe.android.model.Card;

import org.json.JSONObject;

public class PaymentMethod extends BaseModel {

    public enum Type {
        STANDARD,
        ANDROID_PAY
    }

    public String cardNumber;
    public String nameOnCard;
    public int expirationMonth;
    public int expirationYear;
    public String cvv;

    /**
     * Defaults to STANDARD, and the JSON methods neither read nor write it, so it must be set in
     * code after parsing.
     */
    public Type type = Type.STANDARD;

    private static final String kCardNumber = "card_number";
    private static final String kNameOnCard = "name_on_card";
    private static final String kExpirationMonth = "expiration_month";
    private static final String kExpirationYear = "expiration_year";
    private static final String kCvv = "cvv";

    public PaymentMethod() {

    }

    public PaymentMethod(JSONObject jsonObject) {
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
                cardNumber = stringForKeyReturnNull(kCardNumber, jsonObject);
                nameOnCard = stringForKeyReturnNull(kNameOnCard, jsonObject);
                expirationMonth = intForKey(kExpirationMonth, jsonObject);
                expirationYear = intForKey(kExpirationYear, jsonObject);
                cvv = stringForKeyReturnNull(kCvv, jsonObject);
            } catch (Exception e) {
                Log.w("Daldalor", e.toString());
            }
        }
    }

    @Override
    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(kCardNumber, cardNumber);
            jsonObject.put(kNameOnCard, nameOnCard);
            jsonObject.put(kExpirationMonth, expirationMonth);
            jsonObject.put(kExpirationYear, expirationYear);
            jsonObject.put(kCvv, cvv);
        } catch (Exception e) {
            Log.w("Daldalor", e);
        }
        return jsonObject;
    }

    public Card getStripeCard() {
        // Arguments go in the order number, month, year, CVV. A new Card is built from the current
        // fields on each call, with no checks here.
        return new Card(cardNumber, expirationMonth, expirationYear, cvv);
    }
}
