package com.pelvador.zhike.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvador.zhike.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A bottom list of choices plus a cancel row. Tapping a choice closes the dialog and reports its
 * position counted from 1 (1 is the first item); cancel reports nothing.
 */
public class ChooseTypeDialog extends Dialog {

    public interface onItemClickLister {
        /**
         * pos is 1-based: 1 for the first item.
         */
        void onItemClick(int pos);
    }

    private final List<String> items = new ArrayList<>();
    private onItemClickLister onItemClickLister;

    public ChooseTypeDialog(Context context, List<String> items) {
        super(context);
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public void setOnItemClickLister(onItemClickLister onItemClickLister) {
        this.onItemClickLister = onItemClickLister;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
        for (int i = 0; i < items.size(); i++) {
            final int pos = i + 1;
            if (i > 0) {
                root.addView(divider(context, 1));
            }
            TextView row = row(context, items.get(i), R.color.color_22);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    if (onItemClickLister != null) {
                        onItemClickLister.onItemClick(pos);
                    }
                }
            });
            root.addView(row);
        }
        root.addView(divider(context, dp(context, 8)));
        TextView cancel = row(context, context.getString(R.string.widget_cancel), R.color.color_AA);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        root.addView(cancel);
        setContentView(root);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(Gravity.BOTTOM);
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
    }

    private TextView row(Context context, String text, int colorRes) {
        TextView row = new TextView(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(context, 52)));
        row.setGravity(Gravity.CENTER);
        row.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        row.setTextColor(ContextCompat.getColor(context, colorRes));
        row.setText(text);
        return row;
    }

    private View divider(Context context, int heightPx) {
        View line = new View(context);
        line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightPx));
        line.setBackgroundColor(ContextCompat.getColor(context, R.color.color_E2));
        return line;
    }

    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
