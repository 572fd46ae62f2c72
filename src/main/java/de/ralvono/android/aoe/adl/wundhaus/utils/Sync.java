/*
 * Base class for sync beans. It holds the Android root context injected by AndroidAnnotations and
 * returns it from getContext, the hook that the database-helper base class declares.
 */
package de.ralvono.android.aoe.adl.wundhaus.utils;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.db.AdlDatabaseHelper;
import de.ralvono.android.aoe.bean.AbstractDatabaseHelperBean;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean
public class Sync extends AbstractDatabaseHelperBean<AdlDatabaseHelper> {

    @RootContext
    Context mContext;

    @Override
    protected Context getContext() {
        return mContext;
    }
}
