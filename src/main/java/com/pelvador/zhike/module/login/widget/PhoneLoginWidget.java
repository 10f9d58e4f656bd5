/*
 * Drives a phone-number and verification-code login form. It inflates its layout into itself,
 * keeps the clear buttons and the send-code text colour in step with what is typed, and asks the
 * inherited loginPresent to send a code or to log in. init must run first, because it inflates the
 * layout and looks up the views that every other method uses. The two text watchers tell mAction
 * whether both fields hold text, while loginImpl runs the full checks and, when they pass, builds
 * the login request. Failed checks show up as toasts, field errors and a shake animation.
 */
package com.pelvador.zhike.module.login.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.zhike.R;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;
import com.pelvador.zhike.utils.ToastUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneLoginWidget extends BaseLoginWidget {

    /**
     * Accepts exactly eleven digits whose first digit is 1 and second is 3 to 9; for example
     * 13912345678 matches, while 12912345678, or a number with a trailing space, does not.
     */
    private static final String mPhoneRegex = "^(1[3-9])\\d{9}$";
    private EditText et_phone;
    private EditText et_code;
    private ImageView iv_clear_phone;
    private ImageView iv_clear_code;
    private TextView tv_send_code;

    public PhoneLoginWidget(@NonNull Context context) {
        super(context);
    }

    @Override
    public void init() {
        // Inflating with this widget as root attaches the layout to it, so the findViewById calls
        // in initView can find the views; initView and then initListener depend on this order.
        LayoutInflater.from(getContext()).inflate(R.layout.login_short_msg_login_widget, this);
        initView();
        initListener();
    }

    private void initView() {
        et_phone = findViewById(R.id.et_phone);
        et_code = findViewById(R.id.et_code);
        iv_clear_phone = findViewById(R.id.iv_clear_phone);
        iv_clear_code = findViewById(R.id.iv_clear_code);
        tv_send_code = findViewById(R.id.tv_send_code);
    }

    private void initListener() {
        tv_send_code.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is checked untrimmed, so leading or trailing spaces make the anchored
                // pattern fail, and a toast is shown instead of a request being sent.
                String phoneNumber = et_phone.getText().toString();
                if (!isPhoneValid(phoneNumber)) {
                    return;
                }

                Map<String, String> params = new HashMap<>();
                params.put("mobile", et_phone.getText().toString());
                params.put("type", "BUSINESS_USER_LOGIN");
                loginPresent.sendShortMessage(params);
            }
        });

        iv_clear_phone.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                et_phone.setText("");
            }
        });

        iv_clear_code.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                et_code.setText("");
            }
        });

        et_phone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneNumber = et_phone.getText().toString().trim();
                // The clear icon follows the text whether or not the phone field has focus: it is
                // shown for any non-blank text and hidden when the trimmed text is empty.
                iv_clear_phone.setVisibility(VISIBLE);
                if (TextUtils.isEmpty(phoneNumber)) {
                    iv_clear_phone.setVisibility(GONE);
                    setSendCodeTxtColor(R.color.color_AA);
                } else {
                    // The colour only reflects length, so any eleven trimmed characters get
                    // color_22, even ones the send-code pattern rejects, such as 12345678901.
                    if (phoneNumber.length() == 11) {
                        setSendCodeTxtColor(R.color.color_22);
                    } else {
                        setSendCodeTxtColor(R.color.color_AA);
                    }
                }

                // Same check as the code watcher: the code trimmed, the phone as typed.
                if (!TextUtils.isEmpty(et_code.getText().toString().trim()) && !TextUtils.isEmpty(et_phone.getText())) {
                    // Both watchers send et_code with the event, whichever field changed.
                    mAction.onEvent(IWidgetAction.action_enter_enable, et_code);
                } else {
                    mAction.onEvent(IWidgetAction.action_enter_unable, et_code);
                }
            }

        });

        et_code.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus hides both clear icons and then shows only this field's icon when
                // it holds non-blank text, so at most one clear icon is visible once this listener
                // has run.
                if (hasFocus) {
                    String code = et_code.getText().toString().trim();
                    iv_clear_code.setVisibility(GONE);
                    iv_clear_phone.setVisibility(GONE);
                    if (!TextUtils.isEmpty(code)) {
                        iv_clear_code.setVisibility(VISIBLE);
                    }
                } else {
                    iv_clear_code.setVisibility(GONE);
                }
            }
        });

        et_phone.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirrors the code field's focus handling with the two fields swapped.
                if (hasFocus) {
                    String phoneStr = et_phone.getText().toString().trim();
                    iv_clear_code.setVisibility(GONE);
                    iv_clear_phone.setVisibility(GONE);
                    if (!TextUtils.isEmpty(phoneStr)) {
                        iv_clear_phone.setVisibility(VISIBLE);
                    }
                } else {
                    iv_clear_phone.setVisibility(GONE);
                }
            }
        });

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String code = et_code.getText().toString().trim();
                // Uses the same visibility rule as the phone watcher, but this watcher never
                // changes the send-code colour.
                iv_clear_code.setVisibility(VISIBLE);
                if (TextUtils.isEmpty(code)) {
                    iv_clear_code.setVisibility(GONE);
                }

                // The code is trimmed here but the phone is not, as in the phone watcher.
                if (!TextUtils.isEmpty(code) && !TextUtils.isEmpty(et_phone.getText())) {
                    mAction.onEvent(IWidgetAction.action_enter_enable, et_code);
                } else {
                    mAction.onEvent(IWidgetAction.action_enter_unable, et_code);
                }
            }
        });

    }

    /**
     * 验证手机格式
     */
    private boolean isPhoneValid(String phoneNumber) {
        // Shows a toast for each failure, so callers only need to return on false; an empty number
        // gets its own message before the pattern is tried.
        if (TextUtils.isEmpty(phoneNumber)) {
            ToastUtil.showToast(getContext(), getResources().getString(R.string.login_you_no_input_phone_number));
            return false;
        }

        // The pattern is compiled on every call, and matches() requires the whole string to match,
        // not just a part of it.
        Pattern p = Pattern.compile(mPhoneRegex);
        Matcher m = p.matcher(phoneNumber);
        if (!m.matches()) {
            ToastUtil.showToast(getContext(), getResources().getString(R.string.login_you_error_input_phone_number));
            return false;
        }
        return true;
    }

    public boolean isEnableGoBtn() {
        // Neither field is trimmed here, unlike in the watchers, so a code made only of spaces
        // counts as filled.
        return !(TextUtils.isEmpty(et_phone.getText())) && !(TextUtils.isEmpty(et_code.getText()));
    }

    public void loginImpl() {
        // Reset errors.
        et_phone.setError(null);
        et_code.setError(null);

        // Store values at the time of the login attempt.
        String phoneNumber = et_phone.getText().toString();
        String code = et_code.getText().toString();

        // This check already rejects an empty number with a toast, and it returns before
        // showProgress, so no progress is shown for a bad number.
        if (!isPhoneValid(phoneNumber)) {
            return;
        }

        // Progress is shown before the remaining checks; isNValid and isCodeValid each hide it
        // again when they fail, so the cancel path leaves no progress showing.
        loginView.showProgress();
        boolean cancel = false;
        View focusView = null;

        if (!isNValid(phoneNumber)) {
            focusView = et_phone;
            cancel = true;
        }
        // Check if the user entered a verification code
        if (!isCodeValid(code)) {
            // If both checks fail, the code field gets focus, because it is assigned last.
            focusView = et_code;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the
            // form field with an error.
            focusView.requestFocus();
        } else {
            // 登录
            loginPresent.loginByPhone(loginParams(phoneNumber, code));
        }
    }

    private Map<String, String> loginParams(String phoneNumber, String code) {
        Map<String, String> params = new HashMap<>();
        params.put("mobile", phoneNumber);
        params.put("code", code);
        params.put("remember", "1");
        return params;
    }

    private boolean isNValid(String phoneNumber) {
        if (TextUtils.isEmpty(phoneNumber)) {
            // The null second argument sets the error text with no icon.
            et_phone.setError(getResources().getString(R.string.error_invalid_account_empty), null);
            loginView.hideProgress();
            // The shake animation is loaded from the application context and runs on the phone
            // field once progress is hidden.
            Animation animation = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.anim_shake);
            et_phone.startAnimation(animation);
            return false;
        }
        return true;
    }

    private boolean isCodeValid(String code) {
        if (TextUtils.isEmpty(code)) {
            // Same failure handling as isNValid, applied to the code field with its own message.
            et_code.setError(getResources().getString(R.string.error_invalid_code_empty), null);
            //抖动的动画实现
            Animation animation = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.anim_shake);
            et_code.startAnimation(animation);
            loginView.hideProgress();
            return false;
        }
        return true;
    }

    public void setSendCodeTxt(String txt) {
        tv_send_code.setText(txt);
    }

    public void setSendCodeTxtColor(int color) {
        // color is a colour resource id such as R.color.color_22, which is resolved against the
        // widget's context here, not an ARGB value.
        tv_send_code.setTextColor(ContextCompat.getColor(getContext(), color));
    }

    public void setEnableGetCodeBtn(boolean enabled) {
        // A disabled send-code view does not respond to taps, so its click handler, the only
        // caller of sendShortMessage, does not run.
        tv_send_code.setEnabled(enabled);
    }
}
