package com.stripe.android.model;

/**
 * Stand-in for the Stripe Android card token: the id a server charges the card with.
 */
public class Token {

    private final String id;

    public Token(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
