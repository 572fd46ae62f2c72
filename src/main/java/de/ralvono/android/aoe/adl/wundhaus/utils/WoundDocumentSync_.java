/*
 * Builds WoundDocumentSync objects and fills in their API client, session and context from one
 * Android context. The constructor and rebind both run init_, so all three dependencies always
 * come from the most recently supplied context.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

public final class WoundDocumentSync_
    extends WoundDocumentSync
{

    private Context context_;

    private WoundDocumentSync_(Context context) {
        super();
        context_ = context;
        init_();
    }

    /**
     * Returns a new object on every call; callers that need shared state must keep the reference
     * themselves.
     */
    public static WoundDocumentSync_ getInstance_(Context context) {
        return new WoundDocumentSync_(context);
    }

    private void init_() {
        mApi = AdlApi_.getInstance_(context_);
        mSession = Session_.getInstance_(context_);
        mContext = context_;
        mContext = context_;
    }

    /**
     * Swaps the context and re-fetches the API client and session from it.
     */
    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
