package com.pelvador.zhike.widget;

import android.content.Context;

/**
 * Settings for an {@link OutDialog}, filled through chained setters and turned into the dialog by
 * {@link #build(Context)}. Unset texts keep the layout's own texts, and unset colours (0) keep the
 * layout's colours.
 */
public class OutDialogBuilder {

    /**
     * Layout resource; 0 uses R.layout.dialog_out_login_exit. A custom layout must contain tv_1,
     * tv_2, tv_info_title and tv_title.
     */
    int layout;
    String infoTitle;
    String title;
    /**
     * With delayTime above 0 this must be a format string with one integer placeholder.
     */
    String tv1;
    String tv2;
    /**
     * Colour resource ids for tv_1 and tv_2.
     */
    int color1;
    int color2;
    /**
     * Seconds of the countdown on tv_1; when it runs out the dialog closes and ClickLister1 runs.
     */
    int delayTime;
    /**
     * Whether tapping tv_1 / tv_2 closes the dialog before its listener runs.
     */
    boolean dismiss1 = true;
    boolean dismiss2 = true;
    OutDialog.ClickLister ClickLister1;
    OutDialog.ClickLister ClickLister2;

    public OutDialogBuilder() {
    }

    public OutDialogBuilder layout(int layout) {
        this.layout = layout;
        return this;
    }

    public OutDialogBuilder infoTitle(String infoTitle) {
        this.infoTitle = infoTitle;
        return this;
    }

    public OutDialogBuilder title(String title) {
        this.title = title;
        return this;
    }

    public OutDialogBuilder tv1(String tv1) {
        this.tv1 = tv1;
        return this;
    }

    public OutDialogBuilder tv2(String tv2) {
        this.tv2 = tv2;
        return this;
    }

    public OutDialogBuilder color2(int color2) {
        this.color2 = color2;
        return this;
    }

    public OutDialogBuilder dismiss2(boolean dismiss2) {
        this.dismiss2 = dismiss2;
        return this;
    }

    public OutDialogBuilder delayTime(int delayTime) {
        this.delayTime = delayTime;
        return this;
    }

    public OutDialogBuilder clickLister1(OutDialog.ClickLister clickLister1) {
        this.ClickLister1 = clickLister1;
        return this;
    }

    public OutDialogBuilder clickLister2(OutDialog.ClickLister clickLister2) {
        this.ClickLister2 = clickLister2;
        return this;
    }

    public OutDialog build(Context context) {
        return new OutDialog(context, this);
    }
}
