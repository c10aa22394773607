package com.stripe.android;

import com.stripe.android.model.Token;

/**
 * Stand-in for the Stripe Android callback that receives a card token or the reason there is none.
 */
public abstract class TokenCallback {

    public abstract void onSuccess(Token token);

    public abstract void onError(Exception error);
}
