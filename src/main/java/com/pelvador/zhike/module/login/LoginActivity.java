/*
 * Runs the login screen: a two-page pager holds an account page and an SMS page, a single go
 * button logs in through whichever page is showing, and other links open help, scanning and a web
 * page. Both widgets share one LoginPresent and one IWidgetAction callback, and the activity
 * answers the presenter as its ILoginView. Widget events drive the go button's enabled state, and
 * each page change re-reads it from the visible widget. A successful code send starts a 60-second
 * countdown on the SMS page's send button.
 */
package com.pelvador.zhike.module.login;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.zhike.R;
import com.pelvador.zhike.base.BaseActivity;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.data.UserResponse;
import com.pelvador.zhike.module.login.present.ILoginContract;
import com.pelvador.zhike.module.login.present.LoginPresent;
import com.pelvador.zhike.module.login.widget.AccountLoginWidget;
import com.pelvador.zhike.module.login.widget.IWidgetAction;
import com.pelvador.zhike.module.login.widget.PhoneLoginWidget;
import com.pelvador.zhike.module.main.view.MainListActivity;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;
import com.pelvador.zhike.widget.NoScrollViewPager;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import java.util.concurrent.TimeUnit;

public class LoginActivity extends BaseActivity implements ILoginContract.ILoginView, ViewPager.OnPageChangeListener {

    private static final String TAG = "LoginActivity";

    /**
     * Indexed by page position, so the order must match USER_NAME_LOGIN (0) and PHONE_LOGIN (1).
     * Its length is also the page count.
     */
    private static final int[] TITLES = new int[]{
            R.string.login_title_account,
            R.string.login_title_short_message,
    };

    private static final int M_NICKNAME_MAX_LENGTH = 16;

    private static final int USER_NAME_LOGIN = 0;
    private static final int PHONE_LOGIN = 1;

    private TabLayout tab_title;
    private NoScrollViewPager content_container;

    private AccountLoginWidget accountLoginWidget;
    private PhoneLoginWidget phoneLoginWidget;
    private LoginPresent loginPresent;
    private TextView privacy_protocol;
    private ImageView ivGo;
    private TextView tvHelp;

    // 监听各Widget的回调，用来设置ivGo的enable状态
    private IWidgetAction mAction = new IWidgetAction() {
        @Override
        public void onEvent(String event, Object param) {
            if (TextUtils.equals(event, IWidgetAction.action_enter_enable)) {
                setEnableIvGo(true);
            } else if (TextUtils.equals(event, IWidgetAction.action_enter_unable)) {
                setEnableIvGo(false);
            }
        }
    };

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_login);
        // initView hands this presenter to both widgets, so it has to exist before initView runs.
        loginPresent = new LoginPresent(this);
    }

    /**
     * Needs API 23 because getPushPermission calls the Activity's checkSelfPermission and
     * requestPermissions.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    public void initView() {
        TextView tvVersion = findViewById(R.id.versionName);
        tvVersion.setText(String.format("%s v%s", getResources().getString(R.string.pelvador), "1.2.0"));
        tvHelp = findViewById(R.id.tv_help);
        privacy_protocol = findViewById(R.id.privacy_protocol);
        SpannableString spannableString = new SpannableString(getString(R.string.login_privacy_protocol));
        // Colours characters 0 to 3 and 5 to 8 of the privacy text. The string resource needs at
        // least 9 characters or setSpan throws.
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4B5AFE")), 0, 4, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#4B5AFE")), 5, 9, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
        privacy_protocol.setText(spannableString);
        ivGo = findViewById(R.id.iv_go);
        tab_title = findViewById(R.id.tab_title);
        content_container = findViewById(R.id.content_container);

        // Starts disabled and is enabled up front only when both a saved account and a saved
        // password are non-empty.
        ivGo.setEnabled(false);
        if (!TextUtils.isEmpty(UserManger.getAccount(mContext))
                && !TextUtils.isEmpty(UserManger.getPassword(mContext))) {
            ivGo.setEnabled(true);
        }

        initListener();
        getPushPermission();

        // The widgets are built and wired before the adapter is set, because instantiateItem adds
        // these same instances to the pager.
        accountLoginWidget = new AccountLoginWidget(this);
        phoneLoginWidget = new PhoneLoginWidget(this);
        accountLoginWidget.setLoginPresent(loginPresent, this);
        accountLoginWidget.setAction(mAction);
        phoneLoginWidget.setLoginPresent(loginPresent, this);
        phoneLoginWidget.setAction(mAction);

        content_container.setAdapter(new ContentPagerAdapter());
        // With two pages and a limit of 2, both pages are created and stay attached while the user
        // switches tabs.
        content_container.setOffscreenPageLimit(2);
        // setupWithViewPager takes the tab labels from getPageTitle, so the tabs follow TITLES.
        tab_title.setupWithViewPager(content_container);


        content_container.setOnPageChangeListener(this);
    }

    /**
     * Each page object is the widget view itself, which is why isViewFromObject compares by
     * identity.
     */
    private class ContentPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
            return view == o;
        }

        @Override
        public int getCount() {
            return TITLES.length;
        }

        @Override
        @Nullable
        public CharSequence getPageTitle(int position) {
            return getString(TITLES[position]);
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            // Only positions 0 and 1 occur because getCount returns TITLES.length (2); any other
            // position would return null.
            Object page = null;
            if (position == USER_NAME_LOGIN) {
                container.addView(accountLoginWidget);
                page = accountLoginWidget;
            } else if (position == PHONE_LOGIN) {
                container.addView(phoneLoginWidget);
                page = phoneLoginWidget;
            }
            return page;
        }

    }


    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Re-syncs the go button with the newly shown widget's own isEnableGoBtn, since the last
        // widget event may have come from the other page.
        if (position == USER_NAME_LOGIN) {
            setEnableIvGo(accountLoginWidget.isEnableGoBtn());
        } else if (position == PHONE_LOGIN) {
            setEnableIvGo(phoneLoginWidget.isEnableGoBtn());
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Sets both flags so the enabled look and the handling of taps change together.
     */
    private void setEnableIvGo(boolean enable) {
        ivGo.setEnabled(enable);
        ivGo.setClickable(enable);
    }

    private void initListener() {


        findViewById(R.id.privacy_protocol).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View view) {
                WebActivity.startActivity(mContext);
            }
        });

        //使用帮助
        tvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpActivity.startActivity(LoginActivity.this);
            }
        });

        //扫一扫
        findViewById(R.id.tv_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ScanActivity.startActivity(LoginActivity.this);
            }
        });

        findViewById(R.id.iv_go).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });
    }


    @RequiresApi(api = Build.VERSION_CODES.M)
    private boolean getPushPermission() {
        // Asks for camera and microphone together if either is missing, using request code 1.
        // Returns true only when both are already granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED || checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            // 此行代码用来向系统申请权限。
            requestPermissions(new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.RECORD_AUDIO}, 1);
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void hideProgress() {
        hideLoadProgress();
    }

    @Override
    public void showProgress() {
        showLoadProgress();
    }

    private void attemptLogin() {
        // Picks the widget from the pager's current item. userLoginFinish reads the current item
        // again to decide where a success goes, so the page showing when the result arrives
        // matters.
        if (content_container.getCurrentItem() == USER_NAME_LOGIN) {
            accountLoginWidget.loginImpl();
        } else if (content_container.getCurrentItem() == PHONE_LOGIN) {
            phoneLoginWidget.loginImpl();
        }
    }

    /**
     * Success on the account page goes to the account widget, which also saves the account and
     * password; an SMS login only saves the user. Success opens the home screen and closes this
     * one; failures are reported to the account widget, whichever page started the login.
     */
    @Override
    public void userLoginFinish(boolean success, String error, UserResponse userResponse) {
        // Progress is hidden before either branch, so the spinner ends on success and failure
        // alike.
        hideLoadProgress();
        if (success) {
            if (content_container.getCurrentItem() == USER_NAME_LOGIN) {
                accountLoginWidget.onLoginSuccess(userResponse);
            } else {
                UserManger.saveToLocal(userResponse, mContext);
                MainListActivity.startActivity(mContext);
            }
            finish();
        } else {
            accountLoginWidget.onLoginError();
            baseShowToast(error);
        }
    }

    @Override
    public void showToast(String msg) {
        // Hides progress first, so any message from the presenter also ends the loading indicator.
        hideLoadProgress();
        baseShowToast(msg);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain and sets the pager's height to the measured height of the
        // account widget's first child, so both pages share that height. It relies on that widget
        // already having at least one measured child.
        if (hasFocus) {
            ViewGroup.LayoutParams params = content_container.getLayoutParams();
            params.height = accountLoginWidget.getChildAt(0).getMeasuredHeight();
            content_container.setLayoutParams(params);
        }
    }

    @Override
    public void onSendCodeSuccess() {
        showToast(getString(R.string.login_short_message_sended));
        countDownTimer();
    }

    @Override
    public void onSendCodeFailed(Throwable throwable) {
        // Uses the error's message when there is a throwable, otherwise a fixed string resource.
        showToast(throwable != null ? throwable.getMessage() : getString(R.string.login_get_code_error));
    }

    private void countDownTimer() {
        // Disables the send button for the countdown; only doOnComplete re-enables it.
        phoneLoginWidget.setEnableGetCodeBtn(false);
        // intervalRange emits 1 to 60, the first at once and then one per second, so the label
        // reads 59, 58, … down to 0. After the 60th value the stream completes and restores the
        // text, the colour and the button. The subscription is handed to the base class's
        // addDisposable.
        addDisposable(Observable.intervalRange(1, 60, 0, 1, TimeUnit.SECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    @Override
                    public void run() throws Exception {
                        phoneLoginWidget.setSendCodeTxt(getString(R.string.login_send_short_msg_code));
                        phoneLoginWidget.setSendCodeTxtColor(R.color.color_22);
                        phoneLoginWidget.setEnableGetCodeBtn(true);
                    }
                })
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        phoneLoginWidget.setSendCodeTxt(getString(R.string.login_retry_send_code, 60 - aLong));
                        phoneLoginWidget.setSendCodeTxtColor(R.color.color_AA);
                    }
                }));
    }
}
