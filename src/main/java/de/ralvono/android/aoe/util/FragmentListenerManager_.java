/*
 * Manager subclass that holds a Context and is built by a static factory; init_ is empty, so
 * rebind only swaps the stored context.
 */
package de.ralvono.android.aoe.util;

import android.content.Context;

public final class FragmentListenerManager_ extends FragmentListenerManager
{
	 
	private Context context_;

	private FragmentListenerManager_(Context context) {
		context_ = context;
		init_();
	}

	public static FragmentListenerManager_ getInstance_(Context context) {
		return new FragmentListenerManager_(context);
	}

	private void init_() {
	}

	public void rebind(Context context) {
		context_ = context;
		init_();
	}

}
