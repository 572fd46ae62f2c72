/*
 * An OrderDocumentPdfLoader whose PDF and session beans come from getInstance_ with the stored
 * context. Instances can only be created through getInstance_, since the constructor is private.
 */
package de.ralvono.android.aoe.adl.wundhaus.loader;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.session.Session_;
import de.ralvono.android.aoe.adl.wundhaus.utils.OrderDocumentPdf_;

public final class OrderDocumentPdfLoader_ extends OrderDocumentPdfLoader {
    private Context context_;

    private OrderDocumentPdfLoader_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static OrderDocumentPdfLoader_ getInstance_(Context context) {
        return new OrderDocumentPdfLoader_(context);
    }

    private void init_() {
        mPdf = OrderDocumentPdf_.getInstance_(context_);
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
