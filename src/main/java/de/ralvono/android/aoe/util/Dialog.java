/*
 * Builds date, time, duration and signature dialogs, and reports picked moments back as
 * millisecond timestamps through OnTimestampListener. The date and time pickers each start from a
 * Calendar set to the given timestamp, or to now when it is null. The picker callback writes only
 * the chosen fields into that same captured Calendar, so the other fields are kept: the time of
 * day for dates, the date for times. Only the signature dialog is shown right away; the others are
 * returned for the caller to show.
 */
package de.ralvono.android.aoe.util;

import android.content.Context;
import android.support.v4.app.FragmentManager;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import de.ralvono.android.aoe.fragment.dialog.SignatureDialogFragment;
import de.ralvono.android.aoe.fragment.dialog.TimeLengthDialogFragment;

import java.util.Calendar;

import org.androidannotations.annotations.EBean;

@EBean
public class Dialog {

    Context mContext;

    public Dialog(Context context) {
        mContext = context;
    }

    public DatePickerDialog date(final Long timestamp, final OnTimestampListener listener) {
        final Calendar calendar = Calendar.getInstance();

        if (timestamp != null) {
            calendar.setTimeInMillis(timestamp);
        }

        // Zeroing seconds and milliseconds makes every reported timestamp fall on a whole minute.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final int year;
        final int month;
        final int day;

        // Years outside 1902 to 2037 are clamped before the picker opens: a year after 2037 starts
        // at 31 December 2037, one before 1902 at 1 January 1902, since Calendar months are
        // zero-based (11 is December, 0 is January).
        if (calendar.get(Calendar.YEAR) > 2037) {
            year = 2037;
            month = 11;
            day = 31;
        } else if (calendar.get(Calendar.YEAR) < 1902) {
            year = 1902;
            month = 0;
            day = 1;
        } else {
            year = calendar.get(Calendar.YEAR);
            month = calendar.get(Calendar.MONTH);
            day = calendar.get(Calendar.DAY_OF_MONTH);
        }

        // The callback mutates the captured Calendar, so the hour and minute of the original
        // timestamp carry over into the reported value; with a null listener the pick is dropped.
        final DatePickerDialog dialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                if (listener != null) {
                    listener.onTimestampChanged(calendar.getTimeInMillis());
                }
            }
        }, year, month, day);
        return dialog;
    }

    public TimePickerDialog time(Long timestamp, final OnTimestampListener listener) {

        final Calendar calendar = Calendar.getInstance();
        if (timestamp != null) {
            calendar.setTimeInMillis(timestamp);
        }

        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        final int hour = calendar.get(Calendar.HOUR_OF_DAY);
        final int minute = calendar.get(Calendar.MINUTE);

        final TimePickerDialog dialog = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(RadialPickerLayout timePicker, int hour, int minute) {
                // Only hour and minute change here, so the date of the original timestamp is kept.
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, minute);

                if (listener != null) {
                    listener.onTimestampChanged(calendar.getTimeInMillis());
                }
            }
        }, hour, minute, true);
        return dialog;
    }

    public TimeLengthDialogFragment length(Long timeLength, TimeLengthDialogFragment.OnTimeLengthSelectedListener listener) {
        TimeLengthDialogFragment dialog = new TimeLengthDialogFragment();
        dialog.setLength(timeLength);
        dialog.setOnTimeLengthSelectedListener(listener);
        return dialog;
    }

    public SignatureDialogFragment signature(FragmentManager fm, SignatureDialogFragment.OnSignatureListener listener) {
        // Delegates with -1 as the headline resource id.
        return signature(fm, -1, listener);
    }

    public SignatureDialogFragment signature(FragmentManager fm,
                                             int headlineTextResId,
                                             SignatureDialogFragment.OnSignatureListener listener) {
        SignatureDialogFragment fragment = SignatureDialogFragment.newInstance(headlineTextResId, listener);
        // Unlike the other builders, this one shows the fragment at once under the tag
        // "aoe_signature" before returning it.
        fragment.show(fm, "aoe_signature");
        return fragment;
    }

    public interface OnTimestampListener {
        /**
         * Despite the parameter name, the value is the picked moment in milliseconds since the
         * epoch.
         */
        public void onTimestampChanged(Long timeLength);
    }

}
