/*
 * Generated subclass that builds an OrderDocumentSync for a Context and fills its injected fields.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.api.AdlApi_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

public final class OrderDocumentSync_
    extends OrderDocumentSync
{

    private Context context_;

    private OrderDocumentSync_(Context context) {
        context_ = context;
        init_();
    }

    public static OrderDocumentSync_ getInstance_(Context context) {
        return new OrderDocumentSync_(context);
    }

    /**
     * Each call creates new API and session instances for the current context; rebind repeats this
     * after switching to another context.
     */
    private void init_() {
        mApi = AdlApi_.getInstance_(context_);
        mSession = Session_.getInstance_(context_);
        mContext = context_;
        mContext = context_;
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

}
