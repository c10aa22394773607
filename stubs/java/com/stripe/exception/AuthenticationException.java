package com.stripe.exception;

/**
 * Stand-in for the Stripe authentication error: the publishable key cannot be used.
 */
public class AuthenticationException extends Exception {

    public AuthenticationException(String message) {
        super(message);
    }
}
