package com.pelvador.zhike.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.Toast;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

/**
 * Base of the app's screens. onCreate calls setContentView(Bundle), where a subclass sets its
 * layout and builds its presenter, and then initView, where it looks up its views. It also owns a
 * loading dialog, toasts, and the subscriptions disposed in onDestroy.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * The activity itself.
     */
    protected Context mContext;

    private final CompositeDisposable mCompositeDisposable = new CompositeDisposable();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private Dialog mLoadDialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(savedInstanceState);
        initView();
    }

    protected abstract void setContentView(Bundle savedInstanceState);

    protected abstract void initView();

    /**
     * Shows the non-cancelable loading dialog; nothing happens when it is already showing or the
     * screen is closing. May be called from any thread.
     */
    public void showLoadProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                if (mLoadDialog == null) {
                    mLoadDialog = createLoadDialog();
                }
                if (!mLoadDialog.isShowing()) {
                    mLoadDialog.show();
                }
            }
        });
    }

    /**
     * Hides the loading dialog if it is showing. May be called from any thread.
     */
    public void hideLoadProgress() {
        runOnMain(new Runnable() {
            @Override
            public void run() {
                if (mLoadDialog != null && mLoadDialog.isShowing()) {
                    try {
                        mLoadDialog.dismiss();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Short toast; empty text shows nothing. May be called from any thread.
     */
    public void baseShowToast(final String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void baseShowToast(@StringRes int resId) {
        baseShowToast(getString(resId));
    }

    /**
     * The subscription is disposed in onDestroy.
     */
    public void addDisposable(Disposable disposable) {
        if (disposable != null) {
            mCompositeDisposable.add(disposable);
        }
    }

    /**
     * Full URL of an image path from the server: empty paths and paths that already start with
     * "http" are returned unchanged, anything else is appended to the server base URL.
     */
    public String getImageUrl(String path) {
        if (TextUtils.isEmpty(path) || path.startsWith("http")) {
            return path;
        }
        String relative = path.startsWith("/") ? path.substring(1) : path;
        return AppConstants.getServerUrl(this) + relative;
    }

    @Override
    protected void onDestroy() {
        mCompositeDisposable.dispose();
        mMainHandler.removeCallbacksAndMessages(null);
        if (mLoadDialog != null && mLoadDialog.isShowing()) {
            try {
                mLoadDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mLoadDialog = null;
        super.onDestroy();
    }

    private Dialog createLoadDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(new ProgressBar(this));
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        return dialog;
    }

    private void runOnMain(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mMainHandler.post(runnable);
        }
    }
}
