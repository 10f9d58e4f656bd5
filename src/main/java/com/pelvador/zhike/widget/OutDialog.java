/*
 * Shows a two-button dialog whose layout, texts, colors, click handlers and optional auto-close
 * countdown all come from an OutDialogBuilder. The constructor calls init, which fills the views
 * from the builder. When delayTime is positive, init starts an RxJava countdown that rewrites the
 * first button's text each second. The countdown is held in a CompositeDisposable that dismiss
 * disposes, so dismissing stops the timer.
 */
package com.pelvador.zhike.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.pelvador.zhike.R;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class OutDialog extends Dialog {

    private Context mContext;
    /**
     * The constructor replaces this default before init reads it, so the builder passed in must be
     * non-null.
     */
    private OutDialogBuilder builder= new OutDialogBuilder();
    private TextView tv_info_title;
    private TextView tv_title;
    private TextView tv1;
    private TextView tv2;
    protected CompositeDisposable mCompositeSubscription;

    public OutDialog(Context context, OutDialogBuilder builder) {
        super(context);
        this.mContext = context;
        this.builder = builder;
        // Outside taps can't close the dialog; the user must press a button or wait for the
        // countdown.
        setCanceledOnTouchOutside(false);
        init();
    }

    public interface ClickLister {
        void click();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The composite is only created when a countdown starts, so it is null for dialogs without
        // delayTime.
        if (mCompositeSubscription != null && !mCompositeSubscription.isDisposed()) {
            mCompositeSubscription.dispose();
        }
    }

    /**
     * Needs countDownTimer to have created the composite first; otherwise the field is null.
     */
    public void addDisposable(Disposable subscription) {
        mCompositeSubscription.add(subscription);
    }

    private void countDownTimer(int time){
        if (mCompositeSubscription == null) {
            mCompositeSubscription = new CompositeDisposable();
        }
        // Emits 1..time, the first at once and then one per second; with time 5 it emits 1 to 5
        // and completes after the fifth.
        Observable<Long> countDownObservable = Observable.intervalRange(1,time,0,1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        // On completion the dialog closes and the first button's listener runs, as
                        // if it were tapped.
                        dismiss();
                        if (builder.ClickLister1 != null) {
                            builder.ClickLister1.click();
                        }
                    }
                });
        addDisposable(countDownObservable.subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long along) throws Exception{
                // builder.tv1 is a format string taking the remaining seconds, e.g. 5-1=4 on the
                // first tick, down to 0.
                tv1.setText(String.format(builder.tv1, (time - along)));
            }
        }));
    }
    public void init() {
        if (builder.layout != 0) {
            setContentView(builder.layout);
        } else {
            setContentView(R.layout.dialog_out_login_exit);
        }
        tv1 = findViewById(R.id.tv_1);
        tv2 = findViewById(R.id.tv_2);
        tv_info_title = findViewById(R.id.tv_info_title);
        tv_title = findViewById(R.id.tv_title);
        if (!TextUtils.isEmpty(builder.infoTitle)) {
            tv_info_title.setText(builder.infoTitle);
        }
        if (!TextUtils.isEmpty(builder.title)) {
            tv_title.setText(builder.title);
        }

        if (!TextUtils.isEmpty(builder.tv1)) {
            tv1.setText(builder.tv1);
        }
        if (!TextUtils.isEmpty(builder.tv2)) {
            tv2.setText(builder.tv2);
        }
        if (builder.color1 != 0) {
            tv1.setTextColor(ContextCompat.getColor(mContext,builder.color1));
        }
        if (builder.color2 != 0) {
            tv2.setTextColor(ContextCompat.getColor(mContext,builder.color2));
        }
        //计时
        if (builder.delayTime > 0) {
            countDownTimer(builder.delayTime);
            // Shows the full delay at once, because the first tick is posted to the main thread
            // later.
            tv1.setText(String.format(builder.tv1, builder.delayTime));
        }
           tv1.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   if (builder.dismiss1) {
                       dismiss();
                   }
                   if (builder.ClickLister1 != null) {
                       builder.ClickLister1.click();
                   }
               }
           });
           tv2.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View view) {
                   if (builder.dismiss2) {
                       dismiss();
                   }
                   if (builder.ClickLister2 != null) {
                       builder.ClickLister2.click();
                   }
               }
           });

        // Removes the default dialog background so only the layout's own background shows.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }
}
