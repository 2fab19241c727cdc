package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for the crash-report service, which is not served: it reports nothing and only writes
 * each call to the log.
 */
public class Crashlytics {

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void setInt(String key, int value) {
        Log.d("Crashlytics", key + " = " + value);
    }

    public static void setString(String key, String value) {
        Log.d("Crashlytics", key + " = " + value);
    }
}
