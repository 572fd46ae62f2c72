/*
 * Extends the logout receiver so that the shared Session bean is injected on every broadcast,
 * before the parent's onReceive runs.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;
import android.content.Intent;

import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

public final class AutomaticLogoutBroadcastReceiver_
        extends AutomaticLogoutBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        init_(context);
        super.onReceive(context, intent);
    }

    private void init_(Context context) {
        mSession = Session_.getInstance_(context);
    }

}
