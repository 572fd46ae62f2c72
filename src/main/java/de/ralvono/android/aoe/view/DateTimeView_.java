/*
 * Builds a DateTimeView whose layout is inflated from view_date_time and whose buttons and dialog
 * helper are wired in before its click handlers are set up. The constructors register the instance
 * with a view-change notifier and fetch the dialog helper. onFinishInflate inflates the layout
 * once and fires that notifier, which lets onViewChanged look up both buttons and run
 * onAfterViews. The static build methods call onFinishInflate themselves, for views made in code
 * rather than from XML.
 */
package de.ralvono.android.aoe.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.util.Dialog_;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class DateTimeView_
  extends DateTimeView
  implements HasViews, OnViewChangedListener
{

  /**
   * Stops the layout from being inflated twice when onFinishInflate is called both by build and by
   * the framework.
   */
  private boolean alreadyInflated_ = false;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public DateTimeView_(Context context) {
    super(context);
    init_();
  }

  public DateTimeView_(Context context, AttributeSet attrs) {
    super(context, attrs);
    init_();
  }

  public DateTimeView_(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init_();
  }

  public static DateTimeView build(Context context) {
    DateTimeView_ instance = new DateTimeView_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onFinishInflate() {
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.view_date_time, this);
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // The own notifier is current only while this instance registers itself, and the previous one
    // is then restored, so the notifyViewChanged call in onFinishInflate reaches this listener.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    mDialog = Dialog_.getInstance_(getContext());
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  public <T extends View> T internalFindViewById(int id) {
    return ((T) findViewById(id));
  }

  public static DateTimeView build(Context context, AttributeSet attrs) {
    DateTimeView_ instance = new DateTimeView_(context, attrs);
    instance.onFinishInflate();
    return instance;
  }

  public static DateTimeView build(Context context, AttributeSet attrs, int defStyle) {
    DateTimeView_ instance = new DateTimeView_(context, attrs, defStyle);
    instance.onFinishInflate();
    return instance;
  }

  public void onViewChanged(HasViews hasViews) {
    mDateButton = ((Button) hasViews.internalFindViewById(R.id.m_date_button));
    mTimeButton = ((Button) hasViews.internalFindViewById(R.id.m_time_button));
    onAfterViews();
  }

}
