package de.ralvono.android.aoe.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import de.ralvono.android.aoe.R;
import de.ralvono.android.aoe.util.Dialog;
import de.ralvono.android.aoe.util.Formatting;
import de.ralvono.android.aoe.util.Time;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

/**
 * Selects the date
 */
@EViewGroup(resName = "view_date_time")
public class DateTimeView extends LinearLayout {
    /**
     * Fully qualified class name, usable as a log tag.
     */
    public static final String TAG = DateTimeView.class.getName();

    /**
     * Milliseconds per day: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    static final long DAY = 24 * 60 * 60 * 1000;

    /**
     * Supports date and time selection
     */
    public static final int MODE_DATETIME = 0;
    /**
     * Supports only the date selection (time is set to zero)
     */
    public static final int MODE_DATE = 1;
    /**
     * Supports only the time selection (date is omitted; internal date is always 1970-01-01)
     */
    public static final int MODE_TIME = 2;


    /**
     * Bound in onViewChanged of the subclass. They stay null until then, so any method that
     * touches a button must not run earlier.
     */
    @ViewById
    protected Button mDateButton, mTimeButton;
    @Bean
    protected Dialog mDialog;

    /**
     * Notified only when the user picks a value in a dialog, never by setTimestamp or clear.
     */
    protected OnDateTimeChangeListener mListener;
    protected int mMode;
    /**
     * Null means no value. The buttons then show the "no date" and "no time" texts.
     */
    protected Long mTimestamp;
    /**
     * Null means the device default time zone is used for display and for date-mode midnight.
     */
    protected TimeZone mTimeZone;

    public DateTimeView(Context context) {
        super(context);
    }

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DateTimeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Can be used to force the internal time zone (the default time zone will be used if null)
     * @param tz time zone
     */
    public void setTimeZone(TimeZone tz) {
        // refresh dereferences the buttons, so this needs the views to be bound.
        this.mTimeZone = tz;
        refresh();
    }

    /**
     * Can force the internal time zone to UTC
     * @param utc if true enable UTC time zone
     */
    public void setUTC(boolean utc) {
        if (utc) {
            setTimeZone(Time.TIME_ZONE_UTC);
        } else {
            setTimeZone(null);
        }
        refresh();
    }

    /**
     * Sets the mode of the view which determines how the date is converted to the timestamp of the
     * view and which of the buttons are visible.
     * @param mode enables MODE_DATE to set timestamp to date midnight and only show the date button
     *             of the view.
     *             Same can be done with MODE_TIME.
     */
    public void setMode(int mode) {
        // The buttons must already be bound here.
        mMode = mode;
        switch (mMode) {
            case MODE_TIME:
                mTimeButton.setVisibility(VISIBLE);
                mDateButton.setVisibility(GONE);
                break;
            case MODE_DATE:
                mTimeButton.setVisibility(GONE);
                mDateButton.setVisibility(VISIBLE);
                break;
            default:
                mTimeButton.setVisibility(VISIBLE);
                mDateButton.setVisibility(VISIBLE);
                break;
        }
        // Re-applies the new mode's normalization to the current value. A null value stays null,
        // because setTimestamp ignores null.
        setTimestamp(getTimestamp());
    }

    /**
     * Rounds down to a multiple of interval. Java's % keeps the sign of the dividend, so negative
     * values need their own branch. Examples: (1,234,567, 1000) gives 1,234,000 and (-1500, 1000)
     * gives -2000.
     */
    private long floorTimestampToInterval(long timestamp, long interval) {
        long result;
        if (timestamp >= 0) {
            result = (timestamp - (timestamp % interval));
        } else {
            long abs = Math.abs(timestamp);
            long diff = abs % interval;
            result = -(abs - diff) - (diff == 0 ? 0 : interval);
        }
        return result;
    }

    /**
     * Midnight of the given instant's day in mTimeZone, or in the default zone when that is null.
     * The time zone is set before the instant, so the day fields are computed in that zone.
     */
    private long cleanupTimestampForDateMode(long timestamp) {
        // selected date is possible displayed in a different time zone (mTimeZone)
        // but time is always zero in any case
        Calendar cal = Calendar.getInstance();
        if (mTimeZone != null) {
            cal.setTimeZone(mTimeZone);
        }
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        return cal.getTimeInMillis();
    }

    /**
     * Sets the internal timestamp of the view
     * @param timestamp time in milliseconds
     */
    public void setTimestamp(Long timestamp) {
        // A null Long is ignored. The Date and Calendar overloads clear on null instead.
        if (timestamp != null) {
            // milliseconds are always set to 0
            this.mTimestamp = floorTimestampToInterval(timestamp, 1000);

            // Both mode branches replace the floored value. Date mode starts again from the raw
            // timestamp, which is harmless because milliseconds are zeroed there as well.
            if (mMode == MODE_DATE) {
                // in date mode the time is always zero (still the time zone can display another
                // date)
                this.mTimestamp = cleanupTimestampForDateMode(timestamp);
            } else if (mMode == MODE_TIME) {
                // in time mode the date is always zero (but still in milliseconds)
                this.mTimestamp = this.mTimestamp % DAY;
            }

            refresh();
        }
    }

    /**
     * Engages or disables the view buttons
     * @param enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mDateButton.setEnabled(enabled);
        mTimeButton.setEnabled(enabled);
    }

    /**
     * Sets the internal timestamp of the view
     * @param date date
     */
    public void setTimestamp(Date date) {
        if (date != null) {
            setTimestamp(date.getTime());
        } else {
            clear();
        }
    }

    /**
     * Sets the internal timestamp of the view
     * @param calendar Calendar
     */
    public void setTimestamp(Calendar calendar) {
        if (calendar != null) {
            setTimestamp(calendar.getTimeInMillis());
        } else {
            clear();
        }
    }

    /**
     * Gets the timestamp of the view in milliseconds
     * @return null if no timestamp is set, or timestamp
     */
    public Long getTimestamp() {
        return mTimestamp;
    }

    /**
     * Deletes the internal timestamp of the view
     */
    public void clear() {
        this.mTimestamp = null;
        refresh();
    }

    public void setOnDateTimeChangedListener(OnDateTimeChangeListener listener) {
        mListener = listener;
    }

    /**
     * Formats with mTimeZone when set, otherwise with the Formatting default. The buttons must be
     * bound.
     */
    protected void refresh() {
        if (mTimestamp == null) {
            mDateButton.setText(R.string.aoe_date_time_view_no_date);
            mTimeButton.setText(R.string.aoe_date_time_view_no_time);
        } else {
            String dateString;
            String timeString;
            if (mTimeZone != null) {
                dateString = Formatting.date(mTimestamp, mTimeZone);
                timeString = Formatting.time(mTimestamp, mTimeZone);
            } else {
                dateString = Formatting.date(mTimestamp);
                timeString = Formatting.time(mTimestamp);
            }
            mDateButton.setText(dateString);
            mTimeButton.setText(timeString);
        }
    }

    @AfterViews
    protected void onAfterViews() {
        // Captured so the listener receives this view rather than the anonymous click listener.
        final DateTimeView view = this;
        mDateButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picked value is stored as delivered and is not run through setTimestamp, so
                // mode normalization is not applied to it.
                DatePickerDialog dpd = mDialog.date(mTimestamp, new Dialog.OnTimestampListener() {
                    @Override
                    public void onTimestampChanged(Long milliseconds) {
                        mTimestamp = milliseconds;
                        refresh();
                        if (mListener != null) {
                            mListener.onDateTimeChanged(view, milliseconds);
                        }
                    }
                });
                // the dialog can only be shown from an AppCompatActivity
                if (DateTimeView.this.getContext() instanceof AppCompatActivity) {
                    dpd.show(((AppCompatActivity)DateTimeView.this.getContext()).getSupportFragmentManager(), "select_date_time_date");
                }
            }
        });
        mTimeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog tpd = mDialog.time(mTimestamp, new Dialog.OnTimestampListener() {
                    @Override
                    public void onTimestampChanged(Long milliseconds) {
                        mTimestamp = milliseconds;
                        refresh();
                        if (mListener != null) {
                            mListener.onDateTimeChanged(view, milliseconds);
                        }
                    }
                });
                // the dialog can only be shown from an AppCompatActivity
                if (DateTimeView.this.getContext() instanceof AppCompatActivity) {
                    // Each picker has its own fragment tag, so the date and time dialogs don't
                    // collide.
                    tpd.show(((AppCompatActivity)DateTimeView.this.getContext()).getSupportFragmentManager(), "select_date_time_time");
                }
            }
        });
        refresh();
    }

    @Override
    protected android.os.Parcelable onSaveInstanceState() {
        // The parent state is nested under "super". An absent "mTimestamp" key encodes a null
        // timestamp.
        Bundle state = new Bundle();

        state.putParcelable("super", super.onSaveInstanceState());
        if (mTimestamp != null) {
            state.putLong("mTimestamp", mTimestamp);
        }
        state.putInt("mMode", mMode);
        if (mTimeZone != null) {
            // Stored as an ID and rebuilt with TimeZone.getTimeZone on restore.
            state.putString("mTimeZone", mTimeZone.getID());
        }
        return state;
    }
    @Override
    protected void onRestoreInstanceState(Parcelable parcel) {
        // Keys must match onSaveInstanceState. The default of 0 is never used because the key is
        // checked first.
        Bundle state = (Bundle) parcel;
        super.onRestoreInstanceState((Parcelable) state.get("super"));
        if (state.containsKey("mTimestamp")) {
            mTimestamp = state.getLong("mTimestamp", 0);
        } else {
            mTimestamp = null;
        }
        mMode = state.getInt("mMode", MODE_DATETIME);
        if (state.containsKey("mTimeZone")) {
            String id = state.getString("mTimeZone", null);
            if (id != null) {
                mTimeZone = TimeZone.getTimeZone(id);
            }
        }
        // The buttons follow the mode; the restored value is shown as it was saved.
        Long restored = mTimestamp;
        setMode(mMode);
        mTimestamp = restored;
        refresh();
    }

    public static interface OnDateTimeChangeListener {
        public void onDateTimeChanged(DateTimeView dateTimeView, Long milliseconds);
    }
}
