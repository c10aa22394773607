package com.stripe.android;

import android.os.Handler;
import android.os.Looper;

import com.stripe.android.model.Card;
import com.stripe.exception.AuthenticationException;

/**
 * Stand-in for the Stripe Android client, billing. Stripe cannot be reached here, so it answers
 * unpaid: createToken makes no token and nothing is charged.
 */
public class Stripe {

    public Stripe(String publishableKey) throws AuthenticationException {
        if (publishableKey == null || publishableKey.length() == 0) {
            throw new AuthenticationException("Invalid Publishable Key: no key was given.");
        }
        if (publishableKey.startsWith("sk_")) {
            throw new AuthenticationException("Invalid Publishable Key: a secret key may not be used in the app.");
        }
    }

    /** Posts onError to the main thread: the payment is never taken. */
    public void createToken(Card card, final TokenCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onError(new Exception("Stripe cannot be reached: no card token was made and nothing was charged."));
            }
        });
    }
}
