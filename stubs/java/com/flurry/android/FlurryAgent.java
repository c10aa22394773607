package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics agent. Analytics would go to an outside service, so every call
 * does nothing and never throws.
 */
public final class FlurryAgent {

    private FlurryAgent() {}

    public static void init(Context context, String apiKey) {
    }

    public static void onStartSession(Context context, String apiKey) {
    }

    public static void onEndSession(Context context) {
    }
}
