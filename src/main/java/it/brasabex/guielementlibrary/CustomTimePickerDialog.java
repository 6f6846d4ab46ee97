/*
 * A time picker dialog whose minute spinner steps by a fixed interval. The spinner holds an index
 * and shows index × interval, and the listener gets the minute multiplied back. The base dialog
 * gets a null listener and the scaled minute, so only this class's onClick reports a time. The
 * TimePicker and its minute NumberPicker are looked up when the window attaches; until then, or if
 * the lookup fails, mTimePicker stays null and the positive button reports nothing. The interval
 * must be nonzero, since it divides minutes.
 */
package it.brasabex.guielementlibrary;

import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

class CustomTimePickerDialog extends TimePickerDialog {

    private final int TIME_PICKER_INTERVAL;
    private final OnTimeSetListener mTimeSetListener;
    private TimePicker mTimePicker;

    public CustomTimePickerDialog(Context context, OnTimeSetListener listener, int hourOfDay, int minute, int TIME_PICKER_INTERVAL, boolean is24HourView) {
        // With interval 15, minute 37 becomes index 2, which the spinner later shows as "30".
        super(context, THEME_HOLO_LIGHT, null, hourOfDay, minute / TIME_PICKER_INTERVAL, is24HourView);
        this.mTimeSetListener = listener;
        this.TIME_PICKER_INTERVAL = TIME_PICKER_INTERVAL;
    }

    @Override
    public void updateTime(int hourOfDay, int minuteOfHour) {
        if (mTimePicker == null) {
            super.updateTime(hourOfDay, minuteOfHour / TIME_PICKER_INTERVAL);
            return;
        }
        mTimePicker.setCurrentHour(hourOfDay);
        mTimePicker.setCurrentMinute(minuteOfHour / TIME_PICKER_INTERVAL);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (which) {
            case BUTTON_POSITIVE:
                if (mTimeSetListener != null && mTimePicker != null) {
                    // Index 2 with interval 15 is reported as minute 30.
                    mTimeSetListener.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), mTimePicker.getCurrentMinute() * TIME_PICKER_INTERVAL);
                }
                break;
            case BUTTON_NEGATIVE:
                cancel();
                break;
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        NumberPicker mMinuteSpinner;
        try {
            // Reads the internal view ids by reflection first; the catch below retries with the
            // public identifier lookup.
            Class<?> classForId = Class.forName("com.android.internal.R$id");
            Field timePickerField = classForId.getField("timePicker");
            mTimePicker = findViewById(timePickerField.getInt(null));
            Field field = classForId.getField("minute");
            mMinuteSpinner = mTimePicker.findViewById(field.getInt(null));
        } catch (Exception e) {
            e.printStackTrace();
            // fall back to the public system identifiers
            try {
                mTimePicker = findViewById(Resources.getSystem().getIdentifier("timePicker", "id", "android"));
                mMinuteSpinner = mTimePicker.findViewById(Resources.getSystem().getIdentifier("minute", "id", "android"));
            } catch (Exception e2) {
                e2.printStackTrace();
                // Leaves the spinner as the platform built it, and mTimePicker possibly null.
                return;
            }
        }
        try {
            mMinuteSpinner.setMinValue(0);
            // Interval 15 gives the range 0..3 with the labels 00, 15, 30, 45.
            mMinuteSpinner.setMaxValue((60 / TIME_PICKER_INTERVAL) - 1);
            List<String> displayedValues = new ArrayList<>();
            for (int i = 0; i < 60; i += TIME_PICKER_INTERVAL) {
                displayedValues.add(String.format("%02d", i));
            }
            mMinuteSpinner.setDisplayedValues(displayedValues.toArray(new String[displayedValues.size()]));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
