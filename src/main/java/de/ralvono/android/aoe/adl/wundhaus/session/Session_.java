/*
 * Builds the Session singleton on first request and fills in its app and context fields.
 */
package de.ralvono.android.aoe.adl.wundhaus.session;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.WundhausApp_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class Session_ extends Session {


    private Context context_;
    private static Session_ instance_;

    private Session_(Context context) {
        context_ = context;
    }

    public static Session_ getInstance_(Context context) {
        if (instance_ == null) {
            // The current view notifier is set aside while the bean initialises and is restored
            // afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // Keeping the application context lets the shared instance outlive whichever activity
            // or receiver asked for it.
            instance_ = new Session_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        mApp = WundhausApp_.getInstance();
        context = context_;
    }

}
