// Stand-in for the crash reporter's start-up entry point, which is not served and can't be had
// here: it starts nothing.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static void with(Context context, Object... kits) {
    }
}
