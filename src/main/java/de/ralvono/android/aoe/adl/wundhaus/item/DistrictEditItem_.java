/*
 * Inflates the district edit layout into this view and binds its text and button fields. Each
 * constructor registers the view with its own notifier. onFinishInflate inflates once and then
 * fires the notifier, so onViewChanged can look up the views and route button clicks to
 * mButtonClicked. The static build methods construct a view and complete inflation at once, for
 * creation in code.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DistrictEditItem_
		extends DistrictEditItem
		implements HasViews, OnViewChangedListener {

	/**
	 * Makes sure the layout's children are added only once, even if onFinishInflate runs both from
	 * build and from the XML inflater.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public DistrictEditItem_(Context context) {
		super(context);
		init_();
	}

	public DistrictEditItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public DistrictEditItem_(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init_();
	}

	public DistrictEditItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init_();
	}

	public static DistrictEditItem build(Context context) {
		DistrictEditItem_ instance = new DistrictEditItem_(context);
		// Calling onFinishInflate here sets the fields before the view is returned, so bind can be
		// called right away.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			// Passing this as the parent attaches the layout's children directly to this view.
			inflate(getContext(), R.layout.item_edit, this);
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		// The superclass is notified on every call, including repeated ones.
		super.onFinishInflate();
	}

	private void init_() {
		// Registering while this view's notifier is current puts the listener into it. Restoring
		// the previous notifier leaves the registration of surrounding views unchanged.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Searches this view's own hierarchy. The cast is unchecked.
		return ((T) findViewById(id));
	}

	public static DistrictEditItem build(Context context, AttributeSet attrs) {
		DistrictEditItem_ instance = new DistrictEditItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public static DistrictEditItem build(Context context, AttributeSet attrs, int defStyleAttr) {
		DistrictEditItem_ instance = new DistrictEditItem_(context, attrs, defStyleAttr);
		instance.onFinishInflate();
		return instance;
	}

	public static DistrictEditItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		DistrictEditItem_ instance = new DistrictEditItem_(context, attrs, defStyleAttr, defStyleRes);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		mText = ((TextView) hasViews.internalFindViewById(R.id.m_text));
		mButton = ((ImageButton) hasViews.internalFindViewById(R.id.m_button));
		// A click listener is set only if the layout contains the button id.
		if (mButton != null) {
			mButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					DistrictEditItem_.this.mButtonClicked();
				}
			});
		}
	}

}
