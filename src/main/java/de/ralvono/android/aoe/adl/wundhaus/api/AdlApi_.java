/*
 * Generated singleton factory for AdlApi. The first getInstance_ call builds the one instance
 * around the application context, sets its Config and Session singletons and context, and then
 * calls internalAfterInject. Later calls return that same instance.
 */
package de.ralvono.android.aoe.adl.wundhaus.api;

import android.content.Context;

import de.ralvono.android.aoe.adl.wundhaus.config.Config_;
import de.ralvono.android.aoe.adl.wundhaus.session.Session_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AdlApi_
		extends AdlApi {
	private Context context_;
	private static AdlApi_ instance_;

	private AdlApi_(
			Context context) {
		context_ = context;
	}

	public static AdlApi_ getInstance_(
			Context context) {
		if (instance_ == null) {
			// The view-change notifier is set to null while the bean is built and restored
			// afterwards.
			OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new AdlApi_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier);
		}
		return instance_;
	}

	private void init_() {
		mConfig = Config_.getInstance_(context_);
		mSession = Session_.getInstance_(context_);
		mContext = context_;
		internalAfterInject();
	}
}
