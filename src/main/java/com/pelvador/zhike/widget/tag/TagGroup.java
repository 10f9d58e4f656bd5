package com.pelvador.zhike.widget.tag;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.zhike.R;
import com.pelvador.zhike.data.TagData;
import com.pelvador.zhike.widget.FlowImageLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A wrapping row of tag labels, one TextView per {@link TagData}. Each label is styled from its
 * tag's check state: the check colours when checked, the normal colours otherwise (resource ids;
 * 0 falls back to the app's default tag style). Tapping a label reports its position and tag; the
 * caller decides whether to toggle it and then calls {@link #updateData(int, TagData)}.
 */
public class TagGroup extends FlowImageLayout {

    public interface OnTagClickListener {
        void onTagClick(int position, TagData data);
    }

    private final List<TagData> tags = new ArrayList<>();
    private OnTagClickListener onTagClickListener;

    public TagGroup(Context context) {
        this(context, null);
    }

    public TagGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSpacing(dp(10), dp(12));
    }

    public void setOnTagClickListener(OnTagClickListener onTagClickListener) {
        this.onTagClickListener = onTagClickListener;
    }

    /**
     * Replaces all labels with one per tag, in list order. The list is copied.
     */
    public void setTags(List<TagData> data) {
        tags.clear();
        removeAllViews();
        if (data == null) {
            return;
        }
        tags.addAll(data);
        for (int i = 0; i < tags.size(); i++) {
            TextView label = createLabel(i);
            applyStyle(label, tags.get(i));
            addView(label);
        }
    }

    /**
     * Stores the tag at that position and restyles only its label.
     */
    public void updateData(int position, TagData data) {
        if (position < 0 || position >= tags.size() || data == null) {
            return;
        }
        tags.set(position, data);
        View child = getChildAt(position);
        if (child instanceof TextView) {
            applyStyle((TextView) child, data);
        }
    }

    private TextView createLabel(final int position) {
        TextView label = new TextView(getContext());
        label.setLayoutParams(new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        label.setGravity(Gravity.CENTER);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        label.setSingleLine(true);
        label.setPadding(dp(14), dp(6), dp(14), dp(6));
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onTagClickListener != null && position < tags.size()) {
                    onTagClickListener.onTagClick(position, tags.get(position));
                }
            }
        });
        return label;
    }

    private void applyStyle(TextView label, TagData tag) {
        label.setText(tag.getName());
        int textColor;
        int background;
        if (tag.isCheck()) {
            textColor = tag.getTextCheckColor() != 0 ? tag.getTextCheckColor() : R.color.white;
            background = tag.getBgCheckColor() != 0 ? tag.getBgCheckColor() : R.drawable.shape_creat_tag_blue;
        } else {
            textColor = tag.getTextNormalColor() != 0 ? tag.getTextNormalColor() : R.color.color_55;
            background = tag.getBgNormalColor() != 0 ? tag.getBgNormalColor() : R.drawable.shape_creat_tag_f2;
        }
        label.setTextColor(ContextCompat.getColor(getContext(), textColor));
        // setBackgroundResource drops the padding on some versions, so it is set again.
        int l = label.getPaddingLeft();
        int t = label.getPaddingTop();
        int r = label.getPaddingRight();
        int b = label.getPaddingBottom();
        label.setBackgroundResource(background);
        label.setPadding(l, t, r, b);
        label.setSelected(tag.isCheck());
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
