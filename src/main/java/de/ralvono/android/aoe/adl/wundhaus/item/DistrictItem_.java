/*
 * Inflates the spinner dropdown layout into this district row and binds its single text view. Each
 * constructor registers the row as a listener of the row's own notifier. Inflation in
 * onFinishInflate then fires that notifier, which looks up text1. The build methods construct the
 * row and finish inflation in one step.
 */
package de.ralvono.android.aoe.adl.wundhaus.item;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import de.ralvono.android.aoe.adl.wundhaus.R;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DistrictItem_
		extends DistrictItem
		implements HasViews, OnViewChangedListener {

	/**
	 * Prevents a second inflation when onFinishInflate is called again, for example first by build
	 * and then by the framework.
	 */
	private boolean alreadyInflated_ = false;

	private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

	public DistrictItem_(Context context) {
		super(context);
		init_();
	}

	public DistrictItem_(Context context, AttributeSet attrs) {
		super(context, attrs);
		init_();
	}

	public DistrictItem_(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init_();
	}

	public DistrictItem_(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		init_();
	}

	public static DistrictItem build(Context context) {
		DistrictItem_ instance = new DistrictItem_(context);
		// The field is assigned during this call, so the returned row can be bound right away.
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			// The dropdown layout's views are added as children of this row.
			inflate(getContext(), R.layout.support_simple_spinner_dropdown_item, this);
			// Fires right after inflation, so text1 is set before super.onFinishInflate runs.
			onViewChangedNotifier_.notifyViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		// This notifier is current only during registration; the previous one is put back so other
		// views keep theirs.
		OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
		OnViewChangedNotifier.registerOnViewChangedListener(this);
		OnViewChangedNotifier.replaceNotifier(previousNotifier);
	}

	@Override
	public <T extends View> T internalFindViewById(int id) {
		// Looks only within this row's own children. The cast is unchecked.
		return ((T) findViewById(id));
	}

	public static DistrictItem build(Context context, AttributeSet attrs) {
		DistrictItem_ instance = new DistrictItem_(context, attrs);
		instance.onFinishInflate();
		return instance;
	}

	public static DistrictItem build(Context context, AttributeSet attrs, int defStyleAttr) {
		DistrictItem_ instance = new DistrictItem_(context, attrs, defStyleAttr);
		instance.onFinishInflate();
		return instance;
	}

	public static DistrictItem build(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		DistrictItem_ instance = new DistrictItem_(context, attrs, defStyleAttr, defStyleRes);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onViewChanged(HasViews hasViews) {
		// Stays null if the layout has no text1.
		text1 = ((TextView) hasViews.internalFindViewById(android.R.id.text1));
	}

}
