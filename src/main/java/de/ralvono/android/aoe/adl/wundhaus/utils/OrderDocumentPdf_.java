/*
 * Builds OrderDocumentPdf instances with mSession filled from Session_.getInstance_ for the stored
 * context.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

/**
 * The private constructor makes getInstance_ the only way in, and init_ runs there so mSession is
 * set before use.
 */
public final class OrderDocumentPdf_
    extends OrderDocumentPdf
{

    private Context context_;

    private OrderDocumentPdf_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static OrderDocumentPdf_ getInstance_(Context context) {
        return new OrderDocumentPdf_(context);
    }

    private void init_() {
        mSession = Session_.getInstance_(context_);
    }

    /**
     * Re-fetches the session for the new context; mContext in the superclass keeps the
     * constructor's context.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
