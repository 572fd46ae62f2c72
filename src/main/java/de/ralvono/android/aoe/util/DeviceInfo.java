package de.ralvono.android.aoe.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

/**
 * The device facts that the server is told when it hands out a device id.
 */
public class DeviceInfo {

    /**
     * A large or extra-large screen counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String osVersion() {
        return Build.VERSION.RELEASE;
    }
}
