/*
 * Builds a bottom-aligned dialog in code, with a bar of 取消, title and 确定 above five NumberPicker
 * wheels. The wheel values are the only state: setTime writes them, getTime reads them back into a
 * Date, and 确定 passes that Date to the listener. Changes to the year or month wheel run
 * updateDayRange, which narrows or widens the day wheel to the real length of that month. Callers
 * set the title, cyclic, cancelable and listener options, then call show.
 */
package com.eltevel.wechat.widget.TimePicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.eltevel.wechat.R;

import java.util.Calendar;
import java.util.Date;

/**
 * Date and time picker shown as a dialog at the bottom of the screen: wheels for year, month, day,
 * hour and minute (Type.ALL), a title between 取消 and 确定. The day wheel follows the month and
 * leap years (2016-02 has 29 days); years run from START_YEAR to END_YEAR. 确定 reports the picked
 * time, seconds set to 0, and closes the dialog.
 */
public class TimePickerView {
    /**
     * These are the bounds of the year wheel, and setTime clamps dates outside them.
     */
    public static final int START_YEAR = 1990;
    public static final int END_YEAR = 2100;

    public enum Type {
        ALL // 年月日时分
    }

    private final Dialog dialog;
    private final TextView tvTitle;
    private final NumberPicker year, month, day, hour, minute;
    private OnTimeSelectListener timeSelectListener;

    public TimePickerView(Context context, Type type) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(context);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        TextView cancel = button(context, "取消");
        tvTitle = button(context, "");
        tvTitle.setTextColor(context.getResources().getColor(R.color.text_colorPrimary));
        TextView submit = button(context, "确定");
        bar.addView(cancel);
        // Zero width with weight 1 lets the title take all the space between the two buttons.
        bar.addView(tvTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bar.addView(submit);
        root.addView(bar);

        LinearLayout wheels = new LinearLayout(context);
        wheels.setGravity(Gravity.CENTER);
        // Each wheel gets weight 1, so the five share the width equally; the day wheel starts at
        // 1..31 until updateDayRange narrows it.
        year = wheel(context, wheels, START_YEAR, END_YEAR, "年");
        month = wheel(context, wheels, 1, 12, "月");
        day = wheel(context, wheels, 1, 31, "日");
        hour = wheel(context, wheels, 0, 23, "时");
        minute = wheel(context, wheels, 0, 59, "分");
        root.addView(wheels);

        // Only the year and the month can change how long the month is, so only those two wheels
        // listen.
        NumberPicker.OnValueChangeListener dayRange = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        };
        year.setOnValueChangedListener(dayRange);
        month.setOnValueChangedListener(dayRange);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeSelectListener != null) {
                    // The date is read from the wheels at the moment of the tap.
                    timeSelectListener.onTimeSelect(getTime());
                }
                dialog.dismiss();
            }
        });
        dialog.setContentView(root);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            // The window is made full width and pinned to the bottom so the picker sits like a
            // sheet under the screen's content.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // The wheels start at the current date and time.
        setTime(new Date());
    }

    private static TextView button(Context context, String text) {
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        tv.setTextColor(context.getResources().getColor(R.color.active));
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        // This gives 12 dp of padding at the top and bottom and 18 dp at the sides.
        tv.setPadding(padding * 3 / 2, padding, padding * 3 / 2, padding);
        return tv;
    }

    private static NumberPicker wheel(Context context, LinearLayout parent, int min, int max, final String unit) {
        NumberPicker picker = new NumberPicker(context);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        // Blocking its children keeps the picker's text field from taking focus, so values are
        // chosen by scrolling, not typed.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        picker.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int value) {
                // Values below 10 get a leading zero before the unit, so 5 on the month wheel
                // reads "05月" and 2016 reads "2016年".
                return (value < 10 ? "0" + value : String.valueOf(value)) + unit;
            }
        });
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // The day is fixed at 1 so the lenient Calendar cannot roll over into the next month,
        // which would report that month's length instead.
        calendar.set(year.getValue(), month.getValue() - 1, 1);
        // For example, 2016-02 gives 29, 2017-02 gives 28 and 2016-04 gives 30.
        int max = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        if (day.getValue() > max) {
            // A day past the new end moves to the last day, so the 31st becomes the 28th when
            // switching to 2017-02.
            day.setValue(max);
        }
        // NumberPicker's setMaxValue recomputes the wrap flag itself, so the earlier value is
        // saved and put back to keep what setCyclic chose.
        boolean wrap = day.getWrapSelectorWheel();
        day.setMaxValue(max);
        day.setWrapSelectorWheel(wrap);
    }

    /**
     * Sets the wheels to the date; a year outside the range is clamped to it.
     */
    public void setTime(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date != null ? date : new Date());
        // Out-of-range years are clamped, so 1985 shows as 1990; Calendar months count from 0,
        // hence the + 1 on the next line.
        year.setValue(Math.max(START_YEAR, Math.min(END_YEAR, calendar.get(Calendar.YEAR))));
        month.setValue(calendar.get(Calendar.MONTH) + 1);
        // The day range has to match the new month before the day is set, because setValue clamps
        // to the current range and, being a call from code, does not fire the year and month
        // listeners that would update it.
        updateDayRange();
        day.setValue(calendar.get(Calendar.DAY_OF_MONTH));
        hour.setValue(calendar.get(Calendar.HOUR_OF_DAY));
        minute.setValue(calendar.get(Calendar.MINUTE));
    }

    private Date getTime() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Clearing first leaves the milliseconds at 0 along with the seconds, and the month
        // wheel's 1..12 is turned back into Calendar's 0..11.
        calendar.set(year.getValue(), month.getValue() - 1, day.getValue(), hour.getValue(), minute.getValue(), 0);
        return calendar.getTime();
    }

    /**
     * Whether the wheels run round from their last value to the first.
     */
    public void setCyclic(boolean cyclic) {
        // The wrap setting applies to all five wheels; updateDayRange keeps it on the day wheel
        // when that wheel's range changes.
        for (NumberPicker picker : new NumberPicker[]{year, month, day, hour, minute}) {
            picker.setWrapSelectorWheel(cyclic);
        }
    }

    public void setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
    }

    public void setTitle(String title) {
        tvTitle.setText(title);
    }

    public void setOnTimeSelectListener(OnTimeSelectListener timeSelectListener) {
        this.timeSelectListener = timeSelectListener;
    }

    public void show() {
        dialog.show();
    }

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date);
    }
}
