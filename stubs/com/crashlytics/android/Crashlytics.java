// Stand-in for the crash reporter's kit, which is not served and can't be had here: it writes
// what the app reports to the Android log instead of sending it anywhere.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "reported exception", throwable);
    }
}
