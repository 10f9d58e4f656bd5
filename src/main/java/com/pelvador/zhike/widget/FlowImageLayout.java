package com.pelvador.zhike.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children out left to right and starts a new line when the next child does not fit in
 * the width. Children are 4 dp apart in both directions. Lines after {@link #setMaxLines(int)} are
 * not shown.
 */
public class FlowImageLayout extends ViewGroup {

    private int maxLines = Integer.MAX_VALUE;
    private int horizontalSpacing;
    private int verticalSpacing;

    public FlowImageLayout(Context context) {
        this(context, null);
    }

    public FlowImageLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        int spacing = Math.round(4 * context.getResources().getDisplayMetrics().density);
        horizontalSpacing = spacing;
        verticalSpacing = spacing;
    }

    /**
     * Values below 1 are treated as 1.
     */
    public void setMaxLines(int maxLines) {
        int value = Math.max(1, maxLines);
        if (this.maxLines != value) {
            this.maxLines = value;
            requestLayout();
        }
    }

    /**
     * Gaps between children, in pixels (for subclasses that need other gaps).
     */
    protected void setSpacing(int horizontal, int vertical) {
        this.horizontalSpacing = horizontal;
        this.verticalSpacing = vertical;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // Width available for children; unlimited when the parent does not constrain it.
        int available = widthMode == MeasureSpec.UNSPECIFIED
                ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int lines = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int lineItems = 0;
        int usedHeight = 0;
        int maxLineWidth = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (lines == 0) {
                lines = 1;
                lineWidth = childWidth;
                lineHeight = childHeight;
                lineItems = 1;
            } else if (!fits(lineWidth + horizontalSpacing + childWidth, available, lineItems + 1)) {
                // Close the current line and start the next one.
                maxLineWidth = Math.max(maxLineWidth, lineWidth);
                usedHeight += lineHeight;
                if (lines >= maxLines) {
                    lineWidth = 0;
                    lineHeight = 0;
                    break;
                }
                usedHeight += verticalSpacing;
                lines++;
                lineWidth = childWidth;
                lineHeight = childHeight;
                lineItems = 1;
            } else {
                lineWidth += horizontalSpacing + childWidth;
                lineHeight = Math.max(lineHeight, childHeight);
                lineItems++;
            }
        }
        maxLineWidth = Math.max(maxLineWidth, lineWidth);
        usedHeight += lineHeight;

        int wantedWidth = maxLineWidth + getPaddingLeft() + getPaddingRight();
        int wantedHeight = usedHeight + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                resolveSize(Math.max(wantedWidth, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(wantedHeight, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int available = r - l - getPaddingLeft() - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lines = 0;
        int lineHeight = 0;
        int lineItems = 0;
        boolean hideRest = false;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            if (hideRest) {
                // Beyond the last allowed line: give it no area, so it is not drawn or touched.
                child.layout(0, 0, 0, 0);
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (lines == 0) {
                lines = 1;
            } else if (!fits(x - getPaddingLeft() + childWidth, available, lineItems + 1)) {
                if (lines >= maxLines) {
                    hideRest = true;
                    child.layout(0, 0, 0, 0);
                    continue;
                }
                lines++;
                x = getPaddingLeft();
                y += lineHeight + verticalSpacing;
                lineHeight = 0;
                lineItems = 0;
            }
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += childWidth + horizontalSpacing;
            lineHeight = Math.max(lineHeight, childHeight);
            lineItems++;
        }
    }

    /**
     * Whether a line of that width and number of children fits. Callers size this layout as
     * "n children plus gaps" in dp, each rounded to pixels on its own, so a line may exceed the
     * width by up to one pixel per child and still counts as fitting.
     */
    private static boolean fits(int lineWidth, int available, int items) {
        return available == Integer.MAX_VALUE || lineWidth <= available + items;
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }
}
