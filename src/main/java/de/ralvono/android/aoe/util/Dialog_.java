/*
 * Subclass of Dialog holding its own context copy; getInstance_ builds a new instance each call,
 * and rebind replaces only that copy, not the context Dialog uses.
 */
package de.ralvono.android.aoe.util;

import android.content.Context;

public final class Dialog_ extends Dialog {

    private Context context_;

    private Dialog_(Context context) {
        super(context);
        this.context_= context;
        init_();
    }

    public static Dialog_ getInstance_(Context context) {
        return new Dialog_(context);
    }

    private void init_() {
    }

    public void rebind(Context context) {
        this.context_ = context;
        init_();
    }
}
