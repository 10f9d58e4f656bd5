// Stand-in for the unavailable library Android-PickerView (com.bigkoo.pickerview): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bigkoo.pickerview.builder;

import android.content.Context;
import android.support.annotation.LayoutRes;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;

import java.util.Calendar;

/**
 * Collects the options of a {@link TimePickerView}; build() makes the picker.
 */
public class TimePickerBuilder {
    public final Context context;
    public final OnTimeSelectListener timeSelectListener;
    /** Which of year, month, day, hour, minute, second are shown. */
    public boolean[] type = {true, true, true, false, false, false};
    /** Labels after year, month, day, hour, minute, second (null entries: none). */
    public String[] labels = new String[6];
    public int submitColor = 0xFF057DFF;
    public int cancelColor = 0xFF057DFF;
    /** Stored only: the platform NumberPicker has a fixed row spacing. */
    public float lineSpacingMultiplier = 1.6f;
    /** Stored only: the platform NumberPicker always shows three rows. */
    public int itemVisibleCount = 7;
    public Calendar startDate;
    public Calendar endDate;
    public Calendar date;
    @LayoutRes
    public int layoutRes = 0;
    public CustomListener customListener;

    public TimePickerBuilder(Context context, OnTimeSelectListener listener) {
        this.context = context;
        this.timeSelectListener = listener;
    }

    /** Six flags: year, month, day, hour, minute, second; false hides that wheel. */
    public TimePickerBuilder setType(boolean[] type) {
        if (type != null) {
            boolean[] copy = new boolean[6];
            for (int i = 0; i < 6 && i < type.length; i++) {
                copy[i] = type[i];
            }
            this.type = copy;
        }
        return this;
    }

    /** Labels shown after the year, month, day, hour, minute and second values. */
    public TimePickerBuilder setLabel(String labelYear, String labelMonth, String labelDay,
                                      String labelHours, String labelMins, String labelSeconds) {
        this.labels = new String[]{labelYear, labelMonth, labelDay, labelHours, labelMins, labelSeconds};
        return this;
    }

    /** Colour of the built-in submit button (used only without a custom layout). */
    public TimePickerBuilder setSubmitColor(int color) {
        this.submitColor = color;
        return this;
    }

    /** Colour of the built-in cancel button (used only without a custom layout). */
    public TimePickerBuilder setCancelColor(int color) {
        this.cancelColor = color;
        return this;
    }

    public TimePickerBuilder setLineSpacingMultiplier(float multiplier) {
        this.lineSpacingMultiplier = multiplier;
        return this;
    }

    public TimePickerBuilder setItemVisibleCount(int count) {
        this.itemVisibleCount = count;
        return this;
    }

    /**
     * The selectable range. A null end means ten years after the start; with no start the range
     * is 1900-01-01 to 2100-12-31.
     */
    public TimePickerBuilder setRangDate(Calendar startDate, Calendar endDate) {
        this.startDate = startDate == null ? null : (Calendar) startDate.clone();
        this.endDate = endDate == null ? null : (Calendar) endDate.clone();
        return this;
    }

    /** The initially selected time (default: now), kept inside the range. */
    public TimePickerBuilder setDate(Calendar date) {
        this.date = date == null ? null : (Calendar) date.clone();
        return this;
    }

    /**
     * Use this layout instead of the built-in one. It must hold android.widget.NumberPicker views
     * with the ids year, month, day, hour, min and second (a missing one is treated as hidden).
     */
    public TimePickerBuilder setLayoutRes(@LayoutRes int layoutRes, CustomListener listener) {
        this.layoutRes = layoutRes;
        this.customListener = listener;
        return this;
    }

    public TimePickerView build() {
        return new TimePickerView(this);
    }
}
