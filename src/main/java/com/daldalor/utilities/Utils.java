package com.daldalor.utilities;

import android.content.Context;
import android.util.Log;

/**
 * Small helpers for the screen size and for logging.
 */
public class Utils {
    // Logcat cuts a line at about 4000 characters.
    private static final int LOG_CHUNK_LENGTH = 4000;

    /**
     * The screen width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * Logs a long string at INFO in pieces that logcat keeps whole.
     */
    public static void logLongInfo(String message) {
        for (int start = 0; start < message.length(); start += LOG_CHUNK_LENGTH) {
            Log.i("Daldalor", message.substring(start, Math.min(message.length(), start + LOG_CHUNK_LENGTH)));
        }
    }
}
