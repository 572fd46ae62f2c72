/*
 * Creates a fresh InstituteSync on each getInstance_ call and wires in AdlApi, the shared Session
 * singleton and the context. rebind repeats that wiring for another context.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

public final class InstituteSync_ extends InstituteSync {

    private Context context_;

    private InstituteSync_(Context context) {
        context_ = context;
        init_();
    }

    public static InstituteSync_ getInstance_(Context context) {
        return new InstituteSync_(context);
    }

    private void init_() {
        mApi = AdlApi_.getInstance_(context_);
        mSession = Session_.getInstance_(context_);
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
