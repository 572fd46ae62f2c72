package de.ralvono.android.aoe.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.util.FragmentListenerManager;
import de.ralvono.android.aoe.util.Time;

import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;

/**
 * Dialog Fragment to display a timespan (e.g. day(s), hour(s))
 */
@EFragment
public class TimeLengthDialogFragment extends AbstractBaseDialogFragment {

    /**
     * Each time unit folds into the next smaller shown one: a week counts as 5 days, a day as 8
     * hours and an hour as 60 minutes.
     */
    public static final String TAG = "TimeLengthDialogFragment";

    protected Button mAddMinutesButton;
    protected Button mAdd1HourButton;
    protected Button mRemoveMinutesButton;
    protected Button mRemove1HourButton;
    protected EditText mWeekEditText;
    protected LinearLayout mWeekLinearLayout;
    protected EditText mDayEditText;
    protected LinearLayout mDayLinearLayout;
    protected EditText mHourEditText;
    protected LinearLayout mHourLinearLayout;
    protected EditText mMinuteEditText;
    protected LinearLayout mMinuteLinearLayout;
    protected LinearLayout mButtonsLinearLayout;
    protected Long mLength;
    protected OnTimeLengthSelectedListener mListener;
    @InstanceState
    protected boolean mShowWeek = true;
    @InstanceState
    protected boolean mShowDay = true;
    @InstanceState
    protected boolean mShowHour = true;
    @InstanceState
    protected boolean mShowMinute = true;
    @InstanceState
    protected boolean mShowButtons = false;
    @InstanceState
    protected int mTimeStep = 15;

    /**
     * Set settings for which elements of the dialog are displayed.
     * Use this method before the dialog is shown.
     *
     * @param showWeek set true if the week line should be displayed
     * @param showDay set true if the days line should be displayed
     * @param showHour set true if the hours line should be displayed
     * @param showMinute set true if the minutes line should be displayed
     * @param showButtons set true if the advanced buttons line should be displayed
     */
    public void setSetting(boolean showWeek, boolean showDay, boolean showHour, boolean showMinute, boolean showButtons) {
        mShowWeek = showWeek;
        mShowDay = showDay;
        mShowHour = showHour;
        mShowMinute = showMinute;
        mShowButtons = showButtons;
        // This overload always resets the step to 15 minutes, even if a step was set earlier.
        mTimeStep = 15;
    }

    /**
     * Set settings for which elements of the dialog are displayed.
     * Use this method before the dialog is shown.
     *
     * @param showWeek set true if the week line should be displayed
     * @param showDay set true if the days line should be displayed
     * @param showHour set true if the hours line should be displayed
     * @param showMinute set true if the minutes line should be displayed
     * @param showButtons set true if the advanced buttons line should be displayed
     * @param timeStep step in minutes used by the add/remove minutes buttons
     */
    public void setSetting(boolean showWeek, boolean showDay, boolean showHour, boolean showMinute, boolean showButtons,
                           int timeStep) {
        mShowWeek = showWeek;
        mShowDay = showDay;
        mShowHour = showHour;
        mShowMinute = showMinute;
        mShowButtons = showButtons;
        mTimeStep = timeStep;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LinearLayout root = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.fragment_time_length_dialog, null);
        mWeekEditText = (EditText) root.findViewById(R.id.m_week_edit_text);
        mWeekLinearLayout = (LinearLayout) root.findViewById(R.id.m_week_linear_layout);
        mWeekLinearLayout.setVisibility(mShowWeek ? View.VISIBLE : View.GONE);
        mDayEditText = (EditText) root.findViewById(R.id.m_day_edit_text);
        mDayLinearLayout = (LinearLayout) root.findViewById(R.id.m_day_linear_layout);
        mDayLinearLayout.setVisibility(mShowDay ? View.VISIBLE : View.GONE);
        mHourEditText = (EditText) root.findViewById(R.id.m_hour_edit_text);
        mHourLinearLayout = (LinearLayout) root.findViewById(R.id.m_hour_linear_layout);
        mHourLinearLayout.setVisibility(mShowHour ? View.VISIBLE : View.GONE);
        mMinuteEditText = (EditText) root.findViewById(R.id.m_minute_edit_text);
        mMinuteLinearLayout = (LinearLayout) root.findViewById(R.id.m_minute_linear_layout);
        mMinuteLinearLayout.setVisibility(mShowMinute ? View.VISIBLE : View.GONE);
        mButtonsLinearLayout = (LinearLayout) root.findViewById(R.id.m_buttons_linear_layout);
        mAddMinutesButton = (Button) root.findViewById(R.id.m_add_mins_button);
        mAddMinutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read back first so that manually typed values are kept before the
                // step is added. With a step of 15 this adds 900000 ms.
                mLength = recalculate();
                mLength += mTimeStep * Time.MINUTE;
                refresh();
            }
        });
        // A step of an hour or more has no minute buttons; only the 1 hour buttons remain.
        if (mTimeStep >= 60) {
            mAddMinutesButton.setVisibility(View.GONE);
        } else {
            mAddMinutesButton.setText(getResources().getString(R.string.aoe_time_length_add_mins, mTimeStep));
            mAddMinutesButton.setVisibility(View.VISIBLE);
        }
        mAdd1HourButton = (Button) root.findViewById(R.id.m_add_1_hour_button);
        mAdd1HourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLength = recalculate();
                mLength += Time.HOUR;
                refresh();
            }
        });
        mRemoveMinutesButton = (Button) root.findViewById(R.id.m_remove_mins_button);
        mRemoveMinutesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLength = recalculate();
                mLength -= mTimeStep * Time.MINUTE;
                // Subtracting never goes below zero; the length is clamped to 0 ms.
                if (mLength < 0L) {
                    mLength = 0L;
                }
                refresh();
            }
        });
        if (mTimeStep >= 60) {
            mRemoveMinutesButton.setVisibility(View.GONE);
        } else {
            mRemoveMinutesButton.setText(getResources().getString(R.string.aoe_time_length_remove_mins, mTimeStep));
            mRemoveMinutesButton.setVisibility(View.VISIBLE);
        }
        mRemove1HourButton = (Button) root.findViewById(R.id.m_remove_1_hour_button);
        mRemove1HourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mLength = recalculate();
                mLength -= Time.HOUR;
                if (mLength < 0L) {
                    mLength = 0L;
                }
                refresh();
            }
        });
        mButtonsLinearLayout.setVisibility(mShowButtons ? View.VISIBLE : View.GONE);

        return new MaterialDialog.Builder(getActivity())
            .title(R.string.aoe_time_length_title)
            .positiveText(R.string.aoe_time_length_btn_ok)
            .negativeText(R.string.aoe_time_length_btn_cancel)
            .customView(root, false)
            .callback(new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                    // The length is taken from the fields, not from mLength, so typed values count
                    // even if no button was pressed. The activity or fragment listener is called
                    // first, then the listener set on this fragment.
                    mLength = recalculate();
                    // call registered activity (or fragment) listener
                    OnTimeLengthSelectedListener listener = mFragmentListenerMananger.getActivityFragmentListener(OnTimeLengthSelectedListener.class);
                    if (listener != null) {
                        listener.onTimeLengthSelected(mLength);
                    }
                    // call registered onTimeLengthSelectedListener
                    if (mListener != null) {
                        mListener.onTimeLengthSelected(mLength);
                    }
                    dismiss();
                }

                @Override
                public void onNegative(MaterialDialog dialog) {
                    dismiss();
                }
            })
            .build();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fields exist only after onCreateDialog, so this is where a length set before showing
        // first reaches them.
        refresh();
    }

    /**
     * Set length of the time span
     *
     * @param length length of time span in ms
     */
    public void setLength(Long length) {
        mLength = length;
        // Before the fragment is resumed, only the value is stored; onResume will show it.
        if (isResumed()) {
            refresh();
        }

    }

    /**
     * Get length of the time span
     *
     * @return length length of time span in ms
     */
    public Long getLength() {
        return mLength;
    }

    /**
     * Refresh displayed time length values
     */
    protected void refresh() {
        // Hidden units are carried down into the next shown unit and hidden fields are never
        // written. Example: 1 week, 2 days, 3 hours with weeks and days hidden shows 3 + 8 * (2 +
        // 5) = 59 hours.
        Time.WorkTimeHelperObject data = Time.workTimeHelperByLength(mLength);
        int days = data.days;
        if (!mShowWeek) {
            days += 5 * data.weeks;
        }
        else {
            setOrClear(mWeekEditText, data.weeks);
        }
        int hours = data.hours;
        if (!mShowDay) {
            hours += 8 * days;
        }
        else {
            setOrClear(mDayEditText, days);
        }
        int minutes = data.minutes;
        if (!mShowHour) {
            minutes += 60 * hours;
        }
        else {
            setOrClear(mHourEditText, hours);
        }
        // If minutes are hidden, the minute part is not shown.
        if (mShowMinute) {
            setOrClear(mMinuteEditText, minutes);
        }
    }

    /**
     * Set editText to given value or clear the editText if value is not positive.
     *
     * @param editText editText
     * @param value time value
     */
    protected void setOrClear(EditText editText, long value) {
        if (editText != null) {
            // Zero or negative values show an empty field, which getValue reads back as 0.
            if (value > 0) {
                editText.setText(String.valueOf(value));
            }
            else {
                editText.setText("");
            }
        }
    }

    /**
     * Get value of the given editText. If no editText or the value is invalid
     * 0 is returned
     *
     * @param editText editText to get the value from
     * @return editText value, 0 if invalid
     */
    protected int getValue(EditText editText) {
        int value = 0;
        if (editText != null && !editText.getText().toString().isEmpty()) {
            try {
                // Text that does not parse as an int, for example one past its range, is logged
                // and counts as 0.
                value = Integer.valueOf(editText.getText().toString());
            }
            catch (NumberFormatException e) {
                Log.e(getClass().getName(), e.getLocalizedMessage(), e);
            }
        }
        return value;
    }

    /**
     * Recalculate length from the values of the week, day, hour and minute editTexts.
     *
     * @return length in ms
     */
    protected long recalculate() {
        // Hidden fields are read as well; refresh never writes them, so their text stays as it
        // was.
        int weeks = getValue(mWeekEditText);
        int days = getValue(mDayEditText);
        int hours = getValue(mHourEditText);
        int minutes = getValue(mMinuteEditText);

        return Time.workLength(weeks, days, hours, minutes);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The dialog is closed whenever the fragment pauses and does not come back after resume.
        dismiss();
    }

    public void setOnTimeLengthSelectedListener(OnTimeLengthSelectedListener listener) {
        mListener = listener;
    }

    /**
     * Interface defining a callback for client classes.
     */
    public interface OnTimeLengthSelectedListener extends FragmentListenerManager.FragmentListener {

        /**
         * Called when a time length was selected.
         */
        void onTimeLengthSelected(Long length);
    }

}
