/*
 * A WoundDocumentPdfLoader whose PDF and session beans come from getInstance_ with the stored
 * context. The private constructor means instances come only from getInstance_.
 */
package de.ralvono.android.aoe.adl.wundhaus.loader;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.adl.wundhaus.utils.WoundDocumentPdf_;

public final class WoundDocumentPdfLoader_ extends WoundDocumentPdfLoader {
    private Context context_;

    private WoundDocumentPdfLoader_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static WoundDocumentPdfLoader_ getInstance_(Context context) {
        return new WoundDocumentPdfLoader_(context);
    }

    private void init_() {
        mPdf = WoundDocumentPdf_.getInstance_(context_);
        mSession = Session_.getInstance_(context_);
    }

    /**
     * Stores the new context and fetches both beans again for it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
