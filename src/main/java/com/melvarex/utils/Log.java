package com.melvarex.utils;

/**
 * Thin wrapper over android.util.Log, so the app's log calls go through one place.
 */
public class Log {

    public static void d(String tag, String message) {
        // android.util.Log does not take a null message, so null is logged as the text "null".
        android.util.Log.d(tag, message == null ? "null" : message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message == null ? "null" : message);
    }
}
