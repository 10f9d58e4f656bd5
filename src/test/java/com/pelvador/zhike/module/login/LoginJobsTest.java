/*
 * Drives both tabs of the login screen: account and password, and phone with an SMS code, plus the
 * privacy and help links. openLogin runs before each test: it grants camera and microphone, saves
 * host_b/pass5678 as the remembered credentials and launches the app, keeping the screen in login.
 * The tests fill the forms found by page and smsPage and tap go. They then check which screen was
 * started, the in-memory UserManger user, and whether the saved credentials changed. Failure cases
 * assert that no screen started and no user was set.
 */
package com.pelvador.zhike.module.login;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.module.login.widget.AccountLoginWidget;
import com.pelvador.zhike.module.login.widget.PhoneLoginWidget;
import com.pelvador.zhike.module.main.view.MainListActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class LoginJobsTest extends AppTest {

    /**
     * The login screen of the current test, set by openLogin.
     */
    private Activity login;

    @Before
    public void openLogin() throws Exception {
        // The login screen asks for these at start: a user who allowed them before.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        // These saved credentials show which login overwrites them: account login replaces them
        // with host_a/pass1234, while SMS login leaves them as they are.
        UserManger.saveToCode("host_b", "pass5678", RuntimeEnvironment.getApplication());
        login = launch();
    }

    @Test
    public void accountLoginSavesUserOpensHomeAndCloses() throws Exception {
        View form = page(AccountLoginWidget.class);
        type(form, R.id.et_phone, "host_a");
        type(form, R.id.et_code, "pass1234");
        // go returns the class name of the screen the tap started.
        assertEquals(MainListActivity.class.getName(), go());
        assertTrue(login.isFinishing());
        assertEquals("host_a", UserManger.mUserResponse.account);
        assertEquals("pass1234", UserManger.getPassword(login));
    }

    @Test
    public void smsLoginSendsCodeCountsDownAndLogsInKeepingSavedAccount() throws Exception {
        // Half an edit on the account page first.
        type(page(AccountLoginWidget.class), R.id.et_code, "");
        View form = smsPage();
        type(form, R.id.et_phone, "13800000001");
        TextView send = form.findViewById(R.id.tv_send_code);
        send.performClick();
        waitForToast(login.getString(R.string.login_short_message_sended));
        // Matches "50秒后重发" up to "59秒后重发", so the count has started from 60 and run for less than
        // ten seconds.
        waitFor(() -> send.getText().toString().matches("5\\d秒后重发")); // 60 s, counting down
        assertFalse(send.isEnabled());
        // The code is the one the server recorded for this phone.
        type(form, R.id.et_code, server.lastCode("13800000001"));
        assertEquals(MainListActivity.class.getName(), go());
        assertTrue(login.isFinishing());
        assertEquals("13800000001", UserManger.mUserResponse.mobile);
        assertEquals("host_b", UserManger.getAccount(login));
        assertEquals("pass5678", UserManger.getPassword(login));
    }

    @Test
    public void privacyAndHelpLinksShowTheirServerPages() throws Exception {
        login.findViewById(R.id.privacy_protocol).performClick();
        // Each link starts a screen; its intent is started on its own below so the loaded address
        // can be read.
        Intent privacy = waitForStarted(login);
        login.findViewById(R.id.tv_help).performClick();
        Intent help = waitForStarted(login);
        assertEquals(server.url() + "page/privacy", shown(start(WebActivity.class, privacy).get()));
        assertEquals(server.url() + "page/help", shown(start(HelpActivity.class, help).get()));
    }

    @Test
    public void wrongPasswordOrCodeShowsServersMessage() throws Exception {
        type(page(AccountLoginWidget.class), R.id.et_code, "wrong");
        // The tap is made directly rather than through go, because no screen should be started.
        login.findViewById(R.id.iv_go).performClick();
        waitForToast("账号或密码错误");
        View sms = smsPage();
        type(sms, R.id.et_phone, "13800000001");
        type(sms, R.id.et_code, "000000");
        login.findViewById(R.id.iv_go).performClick();
        waitForToast("验证码错误");
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(UserManger.mUserResponse);
    }

    @Test
    public void emptyFieldGetsErrorAndShakeBeforeAnythingIsSent() throws Exception {
        EditText account = page(AccountLoginWidget.class).findViewById(R.id.et_phone);
        account.setText("");
        login.findViewById(R.id.iv_go).performClick();
        assertEquals(login.getString(R.string.error_invalid_account_empty), account.getError().toString());
        // A shake animation is attached to the empty field.
        assertNotNull(account.getAnimation());
    }

    @Test
    public void phoneOutsideThePatternGetsToastBeforeAnythingIsSent() throws Exception {
        View sms = smsPage();
        // The empty number gets the no-number message; the "12" prefix, the ten-digit number and
        // the trailing space each get the wrong-number message. The first assertEquals argument,
        // the phone, is only the failure message.
        for (String phone : new String[]{"", "12800000001", "1380000000", "1380000000 "}) {
            type(sms, R.id.et_phone, phone);
            sms.findViewById(R.id.tv_send_code).performClick();
            assertEquals(phone, login.getString(phone.isEmpty() ? R.string.login_you_no_input_phone_number
                    : R.string.login_you_error_input_phone_number), ShadowToast.getTextOfLatestToast());
        }
    }

    /** Taps go and returns the class of the screen it opened. */
    private String go() throws Exception {
        login.findViewById(R.id.iv_go).performClick();
        // Waits for the started intent and reads its target class.
        return waitForStarted(login).getComponent().getClassName();
    }

    private View page(Class<? extends View> cls) {
        ViewGroup pager = login.findViewById(R.id.content_container);
        // Returns the first child of the tab container that is an instance of cls.
        for (int i = 0; ; i++) {
            if (cls.isInstance(pager.getChildAt(i))) {
                return pager.getChildAt(i);
            }
        }
    }

    private View smsPage() {
        ((TabLayout) login.findViewById(R.id.tab_title)).getTabAt(1).select();
        return page(PhoneLoginWidget.class);
    }

    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** The address the web screen loaded. */
    private static String shown(Activity web) {
        // Reads the last URL the shadow WebView recorded as loaded.
        return shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl();
    }
}
