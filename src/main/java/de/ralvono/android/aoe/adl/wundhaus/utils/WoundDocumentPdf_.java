/*
 * Pairs a WoundDocumentPdf with the Session_ it needs. Each getInstance_ call builds a new object
 * that fetches its session from the given context, and rebind repeats that lookup for a new
 * context.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

public final class WoundDocumentPdf_
    extends WoundDocumentPdf
{

    /**
     * Kept so that init_ can look up the session again after rebind.
     */
    private Context context_;

    private WoundDocumentPdf_(Context context) {
        super(context);
        context_ = context;
        init_();
    }

    public static WoundDocumentPdf_ getInstance_(Context context) {
        return new WoundDocumentPdf_(context);
    }

    private void init_() {
        mSession = Session_.getInstance_(context_);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
