/*
 * Account-and-password login form that restores saved credentials and keeps the clear and
 * show-password buttons in step with focus and text. Through mAction it tells the host whether the
 * enter button should be enabled. The host calls isEnableGoBtn for the starting state and
 * loginImpl to submit; loginImpl checks the fields locally before asking the presenter. Afterwards
 * onLoginSuccess stores the user and opens the main list, or onLoginError shakes both fields.
 */
package com.pelvador.zhike.module.login.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelvador.zhike.R;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.data.UserResponse;
import com.pelvador.zhike.module.main.view.MainListActivity;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;

import java.util.HashMap;
import java.util.Map;

public class AccountLoginWidget extends BaseLoginWidget {

    private EditText et_account;
    private EditText et_code;
    private ImageView iv_password;
    private ImageView iv_clear_account;
    private ImageView iv_clear_pass;
    /**
     * Starts false, so the first tap on the toggle switches the code field to plain text.
     */
    private boolean showPassword = false;

    public AccountLoginWidget(@NonNull Context context) {
        super(context);
    }

    @Override
    public void init() {
        // Runs from the base constructor, before this class's field initializers; the view fields
        // set here survive only because they have no initializers of their own, and showPassword
        // is reassigned to false afterwards.
        LayoutInflater.from(getContext()).inflate(R.layout.login_account_login_widget, this);
        initView();
        // Saved values are filled in before the listeners are attached, so the text watchers do
        // not fire for them and no enable event is sent; isEnableGoBtn covers that starting state.
        et_account.setText(UserManger.getAccount(getContext()));
        et_code.setText(UserManger.getPassword(getContext()));
        initListener();

    }


    private void initView() {

        et_account = findViewById(R.id.et_phone);
        et_code = findViewById(R.id.et_code);
        iv_password = findViewById(R.id.tv_send_code);
        iv_clear_account = findViewById(R.id.iv_clear_account);
        iv_clear_pass = findViewById(R.id.iv_clear_pass);
    }

    private void initListener() {

        iv_password.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // Switches between masked and plain display and swaps the icon to match;
                // showPassword is flipped afterwards, so when the branch is chosen it names the
                // state being left.
                if (showPassword) {
                    et_code.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    iv_password.setBackgroundResource(R.drawable.svg_ic_password_off);
                } else {
                    et_code.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    iv_password.setBackgroundResource(R.drawable.svg_ic_password_on);
                }
                showPassword = !showPassword;
                // Moves the cursor to the end of the text after the display change.
                et_code.setSelection(et_code.getText().length());
            }
        });
        iv_clear_account.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                et_account.setText("");

            }
        });

        iv_clear_pass.setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                et_code.setText("");
            }
        });


        et_account.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On focus both clear buttons are hidden first, then only this field's button is
                // shown if its trimmed text is not empty; losing focus hides it.
                if (hasFocus) {
                    iv_clear_account.setVisibility(View.GONE);
                    iv_clear_pass.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(et_account.getText().toString().trim()))
                        iv_clear_account.setVisibility(View.VISIBLE);
                } else {
                    iv_clear_account.setVisibility(View.GONE);
                }
            }
        });

        et_code.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Mirrors the account field's focus rule for the code field's clear button.
                if (hasFocus) {
                    iv_clear_account.setVisibility(View.GONE);
                    iv_clear_pass.setVisibility(View.GONE);
                    if (!TextUtils.isEmpty(et_code.getText().toString().trim()))
                        iv_clear_pass.setVisibility(View.VISIBLE);
                } else {
                    iv_clear_pass.setVisibility(View.GONE);
                }
            }
        });

        et_account.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                // A blank trimmed account disables entering whatever the code holds; otherwise
                // entering is enabled only when the trimmed code is also non-empty. The clear
                // button follows the text here even without focus, and the code field is the event
                // payload in every case.
                String string = etd.toString().trim();
                if (TextUtils.isEmpty(string)) {
                    iv_clear_account.setVisibility(View.GONE);
                    mAction.onEvent(IWidgetAction.action_enter_unable, et_code);
                } else {
                    iv_clear_account.setVisibility(View.VISIBLE);

                    if (TextUtils.isEmpty(et_code.getText().toString().trim())) {
                        mAction.onEvent(IWidgetAction.action_enter_unable, et_code);
                    } else {
                        mAction.onEvent(IWidgetAction.action_enter_enable, et_code);
                    }
                }
            }

        });

        et_code.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1,
                                          int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1,
                                      int arg2, int arg3) {
            }

            @Override
            public void afterTextChanged(Editable etd) {
                // Unlike the account watcher, emptiness here is tested without trimming for both
                // fields, so a code of spaces alone counts as filled.
                String num = etd.toString();
                if (TextUtils.isEmpty(num)) {
                    iv_clear_pass.setVisibility(View.GONE);
                } else {
                    iv_clear_pass.setVisibility(View.VISIBLE);
                }
                if (!TextUtils.isEmpty(num) && !TextUtils.isEmpty(et_account.getText())) {
                    mAction.onEvent(IWidgetAction.action_enter_enable, et_code);
                } else {
                    mAction.onEvent(IWidgetAction.action_enter_unable, et_code);
                }
            }
        });
    }

    /**
     * Reports enabled when neither field is empty, without trimming; for example an account of one
     * space and a code of "1" gives true.
     */
    public boolean isEnableGoBtn() {
        return !TextUtils.isEmpty(et_account.getText())
                && !TextUtils.isEmpty(et_code.getText());
    }

    public void loginImpl() {

        // Progress is shown before validation; each failing check hides it again, so the cancel
        // path needs no further hide.
        loginView.showProgress();
        et_account.setError(null);
        et_code.setError(null);
        String account = et_account.getText().toString();
        String code = et_code.getText().toString();

        boolean cancel = false;
        View focusView = null;


        // Both checks always run, so both fields get their error and shake together; when both
        // fail, the code field is checked last and takes the focus.
        if (!isNValid(account)) {
            focusView = et_account;
            cancel = true;
        }
        if (!isCodeValid(code)) {
            focusView = et_code;
            cancel = true;

        }
        // Only emptiness is checked locally; non-empty text, spaces included, goes untrimmed to
        // the presenter, which setLoginPresent must have supplied first.
        if (cancel) {
            focusView.requestFocus();
        } else {
            loginPresent.userLogin(loginParams(account, code));
        }

    }

    private Map<String, String> loginParams(String account, String password) {

        Map<String, String> map = new HashMap<>();
        map.put("account", account);
        map.put("password", password);
        // The remember flag is always sent as the string "1".
        map.put("remember", "1");

        return map;
    }

    private boolean isNValid(String account) {

        boolean isVal = false;

        if (TextUtils.isEmpty(account)) {
            // The error is set with no icon, then the field shakes; returning false makes
            // loginImpl cancel.
            et_account.setError(getResources().getString(R.string.error_invalid_account_empty), null);
            loginView.hideProgress();
            Animation shake = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.anim_shake);
            et_account.startAnimation(shake);
        } else {
            isVal = true;
        }

        return isVal;
    }

    private boolean isCodeValid(String code) {

        boolean isVal = false;

        if (TextUtils.isEmpty(code)) {
            et_code.setError(getResources().getString(R.string.error_invalid_code_empty), null);
            Animation shake = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.anim_shake);
            et_code.startAnimation(shake);
            loginView.hideProgress();
        } else {
            isVal = true;
        }

        return isVal;
    }

    public void onLoginSuccess(UserResponse userResponse) {

        UserManger.saveToLocal(userResponse, getContext());
        // Credentials are saved trimmed, while loginImpl sent them untrimmed; init reads these
        // back into the fields next time.
        UserManger.saveToCode(et_account.getText().toString().trim(), et_code.getText().toString().trim(), getContext());

        MainListActivity.startActivity(getContext());
    }


    public void onLoginError() {
        // Each field gets its own freshly loaded shake animation, and both run together.
        Animation shake = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.anim_shake);
        et_code.startAnimation(shake);
        Animation shake1 = AnimationUtils.loadAnimation(getContext().getApplicationContext(), R.anim.anim_shake);
        et_account.startAnimation(shake1);
    }

}
