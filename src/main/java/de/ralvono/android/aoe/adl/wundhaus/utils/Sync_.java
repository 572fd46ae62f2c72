/*
 * Concrete Sync created from a Context. The constructor and rebind both store the context and copy
 * it into mContext through init_, so getContext returns the context bound most recently.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;

public final class Sync_ extends Sync {
    private Context context_;

    private Sync_(Context context) {
        context_ = context;
        init_();
    }

    public static Sync_ getInstance_(Context context) {
        return new Sync_(context);
    }

    private void init_() {
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
