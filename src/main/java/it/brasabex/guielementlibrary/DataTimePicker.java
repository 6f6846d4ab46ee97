/*
 * A compound view that shows a date or, when isHour is set, a time, and lets the user pick it from
 * a dialog or clear it. XML attributes are read once in preinit, which only the AttributeSet
 * constructor calls; init then binds the inflated views and applies those settings. With the
 * Context-only constructor the fields keep their Java defaults. Clicks on the main row open a date
 * or time dialog seeded from the current value. The dialog callbacks store the picked value
 * through setData and then forward it to any listener the caller set, and the clear button empties
 * both the text and the value. The setData overloads keep the stored Date and the shown text in
 * step: they format with DateController's locale pattern and parse the text back.
 */
package it.brasabex.guielementlibrary;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;

import it.brasabex.utilslibrary.DateController;
import it.brasabex.utilslibrary.Utils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class DataTimePicker extends LinearLayoutCompat implements View.OnClickListener, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener, DialogInterface.OnCancelListener {

    private AppCompatImageView calendarView;
    private AppCompatImageButton clearData;

    private AppCompatTextView txtData;
    private LinearLayout llMainData;
    private LinearLayout llBackground;
    private AppCompatTextView labelData;

    /**
     * Null means no value; onClick then seeds the dialogs with the current time, and the formatted
     * getters return empty strings.
     */
    private Date data;
    private String strLabel;
    private String strHint;
    private String titleData;
    private int backgroundView;
    private int backgroundClear;
    /**
     * 0 selects the stock TimePickerDialog; any other value selects CustomTimePickerDialog with
     * that minute step.
     */
    private int timeInterval;
    private boolean showClear;
    private float labelSize;
    private boolean labelToTop;
    private boolean isHour;
    /**
     * A color of 0 means no tint, so a fully transparent value can't be applied.
     */
    private int colorCalendar;
    private int imgCalendar;
    private int imgClear;

    /**
     * Kept so that a dialog still on screen is shown again instead of a second one being built.
     */
    private DatePickerDialog datePickerDialog;
    private DatePickerDialog.OnDateSetListener onDateSetListener;

    private TimePickerDialog timePickerDialog;
    private TimePickerDialog.OnTimeSetListener onTimeSetListener;
    private DialogInterface.OnCancelListener onCancelListener;

    public DataTimePicker(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.date_time_layout, this, true);
        init();
    }

    public DataTimePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.date_time_layout, this, true);
        preinit(attrs);
        init();
    }

    private void preinit(AttributeSet attrs) {
        TypedArray typedArray = null;
        try {
            typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.DataTimePicker, 0, 0);
            // Missing text attributes become empty strings rather than null.
            strLabel = new StringBuilder((typedArray.getText(R.styleable.DataTimePicker_label) == null) ? "" : typedArray.getText(R.styleable.DataTimePicker_label)).toString();
            strHint = new StringBuilder((typedArray.getText(R.styleable.DataTimePicker_hintData) == null) ? "" : typedArray.getText(R.styleable.DataTimePicker_hintData)).toString();
            titleData = new StringBuilder((typedArray.getText(R.styleable.DataTimePicker_titleData) == null) ? "" : typedArray.getText(R.styleable.DataTimePicker_titleData)).toString();
            backgroundView = typedArray.getResourceId(R.styleable.DataTimePicker_backgroundView, 0);
            backgroundClear = typedArray.getResourceId(R.styleable.DataTimePicker_backgroundClear, 0);
            timeInterval = typedArray.getInteger(R.styleable.DataTimePicker_timeInterval, 0);
            showClear = typedArray.getBoolean(R.styleable.DataTimePicker_showClear, false);
            labelSize = typedArray.getDimension(R.styleable.DataTimePicker_labelSize, 18f);
            labelToTop = typedArray.getBoolean(R.styleable.DataTimePicker_labelToTop, true);
            isHour = typedArray.getBoolean(R.styleable.DataTimePicker_isHour, false);
            imgClear = typedArray.getResourceId(R.styleable.DataTimePicker_clearImg, R.drawable.calendar_remove);
            imgCalendar = typedArray.getResourceId(R.styleable.DataTimePicker_imgCalendar, R.drawable.ic_calendar);
            colorCalendar = typedArray.getColor(R.styleable.DataTimePicker_colorCalendar, 0);
        } finally {
            if (typedArray != null) {
                // Recycling in finally releases the TypedArray even if a read throws.
                typedArray.recycle();
            }
        }
    }

    private void init() {

        txtData = findViewById(R.id.txtDataCalendarL);
        labelData = findViewById(R.id.labelDataCalendarL);
        clearData = findViewById(R.id.clearDataCalendarL);
        llMainData = findViewById(R.id.llMainDataL);
        llBackground = findViewById(R.id.llBackgroundCalendarL);
        calendarView = findViewById(R.id.imgCalendarL);

        llMainData.setOnClickListener(this);

        if (StringUtils.isEmpty(strHint)) {
            // Without a hintData attribute the hint is the locale pattern; for times ":ss" is
            // removed so it matches the seconds-free format that setData shows.
            txtData.setHint(isHour ? DateController.getInstance(getContext()).getStrCurrPatternHour().replace(":ss", "") : DateController.getInstance(getContext()).getStrCurrPatternData());
        } else {
            txtData.setHint(strHint);
        }
        labelData.setVisibility(GONE);
        if (StringUtils.isNotEmpty(strLabel)) {
            labelData.setText(strLabel);
            labelData.setVisibility(VISIBLE);
            if (!labelToTop) {
                // Gives the label weight 1 and MATCH_PARENT size in place of its inflated layout
                // params.
                labelData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
            }
        }

        // The label is set 2 units smaller than the value, both through Utils.pxToDp; with the
        // Context-only constructor labelSize is 0.
        labelData.setTextSize(Utils.pxToDp(labelSize - 2));
        txtData.setTextSize(Utils.pxToDp(labelSize));

        if (backgroundView != 0) {
            llBackground.setBackgroundResource(backgroundView);
        }
        if (backgroundClear != 0) {

            clearData.setBackgroundResource(backgroundClear);
        }

        // imgCalendar is 0 only with the Context-only constructor, since preinit defaults it to
        // ic_calendar.
        Drawable calendarIcon = getResources().getDrawable(imgCalendar != 0 ? imgCalendar : R.drawable.ic_calendar, getContext().getTheme());

        if (colorCalendar != 0) {
            calendarIcon.setColorFilter(colorCalendar, PorterDuff.Mode.SRC_IN);
        }
        calendarView.setImageDrawable(calendarIcon);

        // With the Context-only constructor imgClear is 0, so no image resource is set.
        clearData.setImageResource(imgClear);
        clearData.setVisibility(showClear ? VISIBLE : GONE);
        clearData.setOnClickListener(this);
    }

    public void setLabel(String label) {
        this.strLabel = label;
        if (labelData != null) {
            labelData.setVisibility(GONE);
            if (StringUtils.isNotEmpty(label)) {
                labelData.setText(label);
                labelData.setVisibility(VISIBLE);
                if (!labelToTop) {
                    labelData.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                }
            }
        }
    }

    @Override
    public void setClickable(boolean clickable) {
        // Clicks are handled by llMainData and clearData, not by this outer view, so the flag is
        // passed to both.
        super.setClickable(clickable);
        clearData.setClickable(clickable);
        llMainData.setClickable(clickable);
    }

    @Override
    public void onClick(View v) {
        // Tells the two listeners apart by type: llMainData is a LinearLayout, and clearData is an
        // ImageButton subclass.
        if (v instanceof LinearLayout) {
            Date initial = data;
            if (initial == null) {
                Calendar c = Calendar.getInstance();
                initial = c.getTime();
            }
            if (isHour) {
                // A new dialog is built whenever none is showing, so it opens on the latest value;
                // a dialog already showing is just shown again.
                if (timePickerDialog == null || !timePickerDialog.isShowing()) {
                    if (timeInterval == 0) {
                        timePickerDialog = new TimePickerDialog(getContext(), this, DateController.currentHours(initial), DateController.currentMinutes(initial), DateController.getInstance(getContext()).is24Hour());
                    } else {
                        timePickerDialog = new CustomTimePickerDialog(getContext(), this, DateController.currentHours(initial), DateController.currentMinutes(initial), timeInterval, DateController.getInstance(getContext()).is24Hour());
                    }
                    timePickerDialog.setOnCancelListener(this);
                }
                if (StringUtils.isNotEmpty(titleData)) {
                    timePickerDialog.setTitle(titleData);
                }
                timePickerDialog.show();
            } else {
                if (datePickerDialog == null || !datePickerDialog.isShowing()) {
                    // DatePickerDialog takes a 0-based month, hence the -1 on DateController's
                    // month.
                    datePickerDialog = new DatePickerDialog(getContext(), this, DateController.currentYear(initial), DateController.currentMoth(initial) - 1, DateController.currentDay(initial));
                    datePickerDialog.setOnCancelListener(this);
                }
                if (StringUtils.isNotEmpty(titleData)) {
                    datePickerDialog.setTitle(titleData);
                }
                datePickerDialog.show();
            }
        } else if (v instanceof ImageButton) {
            // Clearing empties both the text and the Date; no listener is told.
            txtData.setText("");
            data = null;
        }
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        // Time-of-day fields keep the current time. month is already 0-based, as Calendar expects.
        c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        // setData formats this Date and parses the text back, so the stored value keeps only what
        // the date pattern holds. The caller's listener runs after the view is updated.
        setData(c.getTime());
        if (onDateSetListener != null) {
            onDateSetListener.onDateSet(datePicker, year, month, dayOfMonth);
        }
    }

    public void setOnDateSetListener(DatePickerDialog.OnDateSetListener onDateSetListener) {
        this.onDateSetListener = onDateSetListener;
    }

    /**
     * The argument is not kept as is: setData(String) overwrites this.data with the value parsed
     * back from the formatted text.
     */
    public void setData(Date data) {
        this.data = data;
        if (isHour) {
            setData(DateController.getInstance(getContext()).getCurrentPatternHourNoSec().format(data));
        } else {
            setData(DateController.getInstance(getContext()).getCurrentPatternData().format(data));
        }
    }

    /**
     * Parses with the locale pattern for the current mode. Text that won't parse throws a
     * RuntimeException wrapping the ParseException, before either the field or the shown text
     * changes. On success the text shown is the argument as given, not reformatted.
     */
    public void setData(String data) {
        try {
            if (isHour) {
                this.data = DateController.getInstance(getContext()).getCurrentPatternHourNoSec().parse(data);
            } else {
                this.data = DateController.getInstance(getContext()).getCurrentPatternData().parse(data);
            }
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
        txtData.setText(data);
    }

    /**
     * International input is parsed with DateController's international pattern, then passed to
     * setData(Date) so the view shows it in the locale pattern.
     */
    public void setData(String data, boolean isInternational) {
        if (!isInternational) {
            setData(data);
        } else {
            try {
                if (isHour) {
                    this.data = DateController.getInternationalPatterHourNoSec().parse(data);
                } else {
                    this.data = DateController.getInternationalPatternData().parse(data);
                }
            } catch (ParseException e) {
                throw new RuntimeException(e);
            }
            setData(this.data);
        }
    }

    public Date getData() {
        return data;
    }

    public String getDataFormatted() {
        // Formats with the same locale pattern used for display, or returns an empty string when
        // no value is set.
        return (data == null ? "" : (isHour ? DateController.getInstance(getContext()).getCurrentPatternHourNoSec() : DateController.getInstance(getContext()).getCurrentPatternData()).format(data));
    }

    public String getDataInternational() {
        // Returns an empty string when no value is set; otherwise it formats with the
        // international pattern for the current mode, the counterpart of setData(String, true).
        return data == null ? "" : isHour ? DateController.formatToInternationalHourNoSec(data) : DateController.formatToInternationalData(data);
    }

    public void setTitleData(String titleData) {
        this.titleData = titleData;
    }

    @Override
    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
        // The date fields stay today's and the seconds stay current; setData then reduces the
        // value to what the hour pattern parses back.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hours);
        c.set(Calendar.MINUTE, minutes);
        setData(c.getTime());
        if (onTimeSetListener != null) {
            onTimeSetListener.onTimeSet(timePicker, hours, minutes);
        }
    }

    public void setOnTimeSetListener(TimePickerDialog.OnTimeSetListener onTimeSetListener) {
        this.onTimeSetListener = onTimeSetListener;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Both dialogs register this view as their cancel listener, so a cancel from either
        // reaches the caller's listener here.
        if (onCancelListener != null) {
            onCancelListener.onCancel(dialogInterface);
        }
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    public void removeData() {
        // Goes through onClick's ImageButton branch, so clearing has a single path.
        clearData.performClick();
    }
}
