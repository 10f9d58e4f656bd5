// Stand-in for the unavailable library Android-PickerView (com.bigkoo.pickerview): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bigkoo.pickerview.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.bigkoo.pickerview.builder.TimePickerBuilder;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * A bottom dialog with up to six android.widget.NumberPicker wheels: year, month, day, hour,
 * minute, second. Wheels whose setType flag is false are hidden. The ranges follow setRangDate
 * (month, day, hour, ... narrow at the range's first and last year, month, day, ...), days per
 * month are correct, and the initial value is setDate (default now), kept inside the range.
 *
 * <p>With setLayoutRes the wheels are the NumberPickers of that layout with the ids year, month,
 * day, hour, min and second (looked up by name, so no app R is needed); the CustomListener gets
 * the inflated layout to wire its own buttons. Without it a built-in layout with cancel and
 * submit buttons is used.
 */
public class TimePickerView {
    private static final String[] WHEEL_IDS = {"year", "month", "day", "hour", "min", "second"};
    private static final int YEAR = 0;
    private static final int MONTH = 1;
    private static final int DAY = 2;

    private final Context mContext;
    private final OnTimeSelectListener mListener;
    private final String[] mLabels;
    /**
     * The wheels here are platform NumberPicker views, unlike the library, which draws its own
     * WheelView widgets, so builder options such as line spacing and visible item count have no
     * effect.
     */
    private final NumberPicker[] mWheels = new NumberPicker[6];
    /** Range bounds and current value: year, month (1-12), day, hour, minute, second. */
    private final int[] mStart;
    private final int[] mEnd;
    private final int[] mValue;
    private final View mRootView;
    private final Dialog mDialog;

    public TimePickerView(TimePickerBuilder builder) {
        mContext = builder.context;
        mListener = builder.timeSelectListener;
        mLabels = builder.labels == null ? new String[6] : builder.labels;

        Calendar start = builder.startDate;
        Calendar end = builder.endDate;
        if (start == null) {
            start = Calendar.getInstance();
            start.set(1900, Calendar.JANUARY, 1, 0, 0, 0);
            if (end == null) {
                end = Calendar.getInstance();
                end.set(2100, Calendar.DECEMBER, 31, 23, 59, 59);
            }
        }
        if (end == null) {
            end = (Calendar) start.clone();
            end.add(Calendar.YEAR, 10);
        }
        if (end.before(start)) {
            end = (Calendar) start.clone();
        }
        mStart = fields(start);
        mEnd = fields(end);
        mValue = fields(builder.date != null ? builder.date : Calendar.getInstance());

        if (builder.layoutRes != 0) {
            FrameLayout holder = new FrameLayout(mContext);
            mRootView = LayoutInflater.from(mContext).inflate(builder.layoutRes, holder, false);
            findWheels(mRootView);
        } else {
            mRootView = buildDefaultLayout(builder);
        }
        if (mRootView.getBackground() == null) {
            mRootView.setBackgroundColor(Color.WHITE);
        }
        boolean[] type = builder.type;
        for (int i = 0; i < 6; i++) {
            final NumberPicker wheel = mWheels[i];
            if (wheel == null) {
                continue;
            }
            wheel.setVisibility(type != null && i < type.length && type[i] ? View.VISIBLE : View.GONE);
            wheel.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
            wheel.setWrapSelectorWheel(false);
            final int level = i;
            wheel.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                    mValue[level] = newVal;
                    refreshWheels();
                }
            });
        }
        refreshWheels();
        if (builder.customListener != null) {
            builder.customListener.customLayout(mRootView);
        }

        mDialog = new Dialog(mContext);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(mRootView);
        mDialog.setCanceledOnTouchOutside(true);
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public void show() {
        mDialog.show();
        Window window = mDialog.getWindow();
        if (window != null) {
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public void dismiss() {
        if (mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    public boolean isShowing() {
        return mDialog.isShowing();
    }

    /** Hands the selected time to the OnTimeSelectListener (with the picker's root view). */
    public void returnData() {
        if (mListener != null) {
            mListener.onTimeSelect(getSelectedDate(), mRootView);
        }
    }

    /** The selected time (hidden wheels keep the initial value, kept inside the range). */
    public Date getSelectedDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(mValue[0], mValue[1] - 1, mValue[2], mValue[3], mValue[4], mValue[5]);
        return calendar.getTime();
    }

    /** The dialog's content: the custom layout or the built-in one. */
    public View getRootView() {
        return mRootView;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    // -------------------------------------------------------------------------------------

    private static int[] fields(Calendar c) {
        return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND)};
    }

    private static int daysInMonth(int year, int month) {
        switch (month) {
            case 2:
                boolean leap = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0;
                return leap ? 29 : 28;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            default:
                return 31;
        }
    }

    /**
     * Only NumberPicker views with these ids are taken; a layout written for the library holds
     * WheelView views instead, so each such wheel stays null and is skipped.
     */
    private void findWheels(View root) {
        String pkg = mContext.getPackageName();
        for (int i = 0; i < 6; i++) {
            int id = mContext.getResources().getIdentifier(WHEEL_IDS[i], "id", pkg);
            View view = id == 0 ? null : root.findViewById(id);
            mWheels[i] = view instanceof NumberPicker ? (NumberPicker) view : null;
        }
    }

    /**
     * Works out each wheel's range from the wheels above it, keeps every value in its range and
     * shows ranges and values on the wheels.
     */
    private void refreshWheels() {
        boolean atStart = true;
        boolean atEnd = true;
        for (int level = 0; level < 6; level++) {
            int min;
            int max;
            switch (level) {
                case YEAR:
                    min = mStart[YEAR];
                    max = mEnd[YEAR];
                    break;
                case MONTH:
                    min = 1;
                    max = 12;
                    break;
                case DAY:
                    min = 1;
                    max = daysInMonth(mValue[YEAR], mValue[MONTH]);
                    break;
                case 3:
                    min = 0;
                    max = 23;
                    break;
                default:
                    min = 0;
                    max = 59;
                    break;
            }
            if (atStart) {
                min = Math.max(min, mStart[level]);
            }
            if (atEnd) {
                max = Math.min(max, mEnd[level]);
            }
            if (max < min) {
                max = min;
            }
            mValue[level] = Math.max(min, Math.min(max, mValue[level]));
            atStart = atStart && mValue[level] == mStart[level];
            atEnd = atEnd && mValue[level] == mEnd[level];
            applyRange(mWheels[level], level, min, max, mValue[level]);
        }
    }

    private void applyRange(NumberPicker wheel, int level, int min, int max, int value) {
        if (wheel == null) {
            return;
        }
        String label = mLabels.length > level && mLabels[level] != null ? mLabels[level] : "";
        String[] shown = new String[max - min + 1];
        for (int v = min; v <= max; v++) {
            shown[v - min] = (level == YEAR ? String.valueOf(v) : String.format(Locale.US, "%02d", v)) + label;
        }
        boolean same = wheel.getMinValue() == min && wheel.getMaxValue() == max
                && wheel.getDisplayedValues() != null && wheel.getDisplayedValues().length == shown.length
                && wheel.getDisplayedValues()[0].equals(shown[0]);
        if (!same) {
            // Displayed values must never be shorter than the range, so clear them first.
            wheel.setDisplayedValues(null);
            wheel.setMinValue(0);
            wheel.setMaxValue(max);
            wheel.setMinValue(min);
            wheel.setDisplayedValues(shown);
            wheel.setWrapSelectorWheel(false);
        }
        if (wheel.getValue() != value) {
            wheel.setValue(value);
        }
    }

    private View buildDefaultLayout(TimePickerBuilder builder) {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout bar = new LinearLayout(mContext);
        bar.setOrientation(LinearLayout.HORIZONTAL);
        TextView cancel = button("取消", builder.cancelColor);
        TextView submit = button("确定", builder.submitColor);
        bar.addView(cancel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        bar.addView(new View(mContext), new LinearLayout.LayoutParams(0, 1, 1));
        bar.addView(submit, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(44)));
        root.addView(bar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnData();
                dismiss();
            }
        });

        LinearLayout wheels = new LinearLayout(mContext);
        wheels.setOrientation(LinearLayout.HORIZONTAL);
        wheels.setGravity(Gravity.CENTER);
        for (int i = 0; i < 6; i++) {
            mWheels[i] = new NumberPicker(mContext);
            wheels.addView(mWheels[i], new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, i == YEAR ? 1.4f : 1f));
        }
        root.addView(wheels, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }

    private TextView button(String text, int color) {
        TextView view = new TextView(mContext);
        view.setText(text);
        view.setTextColor(color);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(Gravity.CENTER);
        view.setPadding(dp(16), 0, dp(16), 0);
        return view;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                mContext.getResources().getDisplayMetrics());
    }
}
