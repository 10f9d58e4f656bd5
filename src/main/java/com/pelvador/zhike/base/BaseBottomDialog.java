package com.pelvador.zhike.base;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.pelvador.zhike.R;

/**
 * Full-screen dialog anchored at the bottom (style BottomDialog). Subclasses set their layout in
 * onCreate after calling super, and may size the panel view_bg themselves.
 */
public class BaseBottomDialog extends Dialog {

    protected Context mContext;

    /**
     * The visible panel of the subclass layout, looked up by the subclass.
     */
    protected View view_bg;

    public BaseBottomDialog(Context context) {
        super(context, R.style.BottomDialog);
        mContext = context;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Applied here, after the subclass has set its content, because a floating dialog window
        // resets its size to wrap_content when its decor is built.
        Window window = getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.BOTTOM);
        }
    }

    public void baseShowToast(String msg) {
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    public void baseShowToast(@StringRes int resId) {
        baseShowToast(mContext.getString(resId));
    }
}
