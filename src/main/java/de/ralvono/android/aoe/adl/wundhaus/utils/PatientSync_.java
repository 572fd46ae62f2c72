/*
 * Concrete PatientSync built from a Context. The constructor and rebind both run init_, which
 * fills the API, session and context fields from their factory instances, so an instance from
 * getInstance_ is ready to use at once.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

public final class PatientSync_ extends PatientSync {
    private Context context_;

    private PatientSync_(Context context) {
        context_ = context;
        init_();
    }

    public static PatientSync_ getInstance_(Context context) {
        return new PatientSync_(context);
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
