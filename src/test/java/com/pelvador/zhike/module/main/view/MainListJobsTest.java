/*
 * Drives the home list screen end to end under Robolectric: each test signs in through the login
 * screen with home, then clicks views and checks the started intents, dialogs and toasts. post
 * calls the test server's form API directly with a session token, either to seed data or to check
 * the server's answer. The signed-in user sits in the static UserManger.mUserResponse, so the
 * logout test can read the token home stored there.
 */
package com.pelvador.zhike.module.main.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.module.broadcast.view.BroadcastActivity;
import com.pelvador.zhike.module.broadcast.view.CreateBroadcastActivity;
import com.pelvador.zhike.module.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MainListJobsTest extends AppTest {

    @Test
    public void homeListsBroadcastsLoadsMorePagesOpensRoomAndCreate() throws Exception {
        // Seeds twenty broadcasts for host_a, signing in anew for each post to get a fresh token,
        // so the first load can be checked for exactly 20 rows.
        for (int i = 1; i <= 20; i++) {
            post("api/app/activity/add", server.signIn("host_a").getString("token"), "title", "场次" + i,
                    "start_time", "2024-07-01 10:00");
        }
        Activity home = home("host_a", "pass1234");
        RecyclerView list = home.findViewById(R.id.recycle_view);
        waitFor(() -> list.getAdapter().getItemCount() == 20);
        list.scrollToPosition(19);
        // Scrolling to the last loaded row asks for the next page; a count of 27 means that page
        // added seven rows.
        waitFor(() -> list.getAdapter().getItemCount() == 27);
        list.scrollToPosition(21);
        // Row 21 is the second of those seven rows; its start time differs from the one seeded
        // above, so it comes from data the server already held.
        waitFor(() -> list.findViewHolderForAdapterPosition(21) != null);
        View row = list.findViewHolderForAdapterPosition(21).itemView;
        assertEquals(Arrays.asList("无延迟横屏回放", "开播时间：2024-05-26 15:00", "回放"), texts(row));

        row.performClick();
        Intent room = waitForStarted(home);
        assertEquals(BroadcastActivity.class.getName(), room.getComponent().getClassName());
        assertEquals("1006", room.getStringExtra("id"));
        assertTrue(room.getBooleanExtra("noDelay", false));
        assertEquals("N", room.getStringExtra("orientation"));
        // The fallback defaults are the opposite of the expected values, so an extra the intent
        // lacks fails the check instead of passing by default.
        assertFalse(room.getBooleanExtra("formCreate", true));
        assertFalse(room.getBooleanExtra("scan", true));

        home.findViewById(R.id.tv_create).performClick();
        assertEquals(CreateBroadcastActivity.class.getName(), waitForStarted(home).getComponent().getClassName());
    }

    @Test
    public void logoutSignsOutClearsUserAndShowsLogin() throws Exception {
        Activity home = home("host_a", "pass1234");
        String token = UserManger.mUserResponse.token;
        home.findViewById(R.id.tv_logout).performClick();
        // The logout click opens a confirm dialog, and clicking its tv_2 view is what triggers the
        // sign-out the rest of the test expects.
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tv_2).performClick();
        Intent login = waitForStarted(home);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // Logout must finish home and clear the stored user, yet keep the account name saved for
        // the next login.
        assertTrue(home.isFinishing());
        assertNull(UserManger.mUserResponse);
        assertEquals("host_a", UserManger.getAccount(home));
        // The old token no longer works.
        assertEquals(10030, post("api/app/activity/list", token, "page", "1").getIntValue("code"));
    }

    @Test
    public void createWithoutPermitShowsServersMessage() throws Exception {
        Activity home = home("host_b", "pass5678");
        home.findViewById(R.id.tv_create).performClick();
        // host_b has no live permission, so the server's refusal message is shown as a toast and
        // no screen is started.
        waitForToast("当前账号暂无直播权限");
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    /** Signs in from the launcher's login screen and opens the home screen it asks for. */
    private Activity home(String account, String password) throws Exception {
        // Grants camera and audio recording to the app before launch, so permission checks on the
        // way to the home screen pass without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO);
        Activity login = launch();
        ((EditText) login.findViewById(R.id.et_phone)).setText(account);
        ((EditText) login.findViewById(R.id.et_code)).setText(password);
        login.findViewById(R.id.iv_go).performClick();
        // The intent the login screen started is handed to start for MainListActivity, so home
        // receives whatever extras login put on it.
        return start(MainListActivity.class, waitForStarted(login)).get();
    }

    private JSONObject post(String path, String token, String... kv) throws Exception {
        FormBody.Builder form = new FormBody.Builder().add("token", token);
        // kv holds form names and values in turn; an odd count throws
        // ArrayIndexOutOfBoundsException at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) {
            form.add(kv[i], kv[i + 1]);
        }
        Request request = new Request.Builder().url(server.url() + path).post(form.build()).build();
        // try-with-resources closes the response after its body is read; a new OkHttpClient is
        // built for every call.
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            return JSON.parseObject(response.body().string());
        }
    }
}
