/*
 * Checks how HostBasePresent and CustomException.handleException map exceptions to a message and a
 * code. It also checks how a 10030 refusal of a broadcast start ends the saved session and opens
 * the login screen.
 */
package com.pelvador.zhike.base;

import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.data.UserResponse;
import com.pelvador.zhike.http.exception.ApiException;
import com.pelvador.zhike.http.exception.CustomException;
import com.pelvador.zhike.module.broadcast.present.BroadcastPresent;
import com.pelvador.zhike.module.broadcast.present.IBroadcastContract.IBroadcastView;
import com.pelvador.zhike.module.login.LoginActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Collections;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** How presenters turn failed requests into what the user sees. */
public class HostBasePresentTest extends AppTest {

    @Test
    public void errorsGiveServersMessageAndCodeElseCustomExceptionCategory() {
        // An ApiException keeps the server's own message and code.
        check(new ApiException(403, "当前账号暂无直播权限"), "当前账号暂无直播权限", 403);
        // Parse errors from either JSON library map to 1001. Network errors map to 1002, with a
        // refused connection given a different message from a timeout or an unknown host.
        check(new com.alibaba.fastjson.JSONException("bad"), "解析异常", 1001);
        check(new org.json.JSONException("bad"), "解析异常", 1001);
        check(new ConnectException("refused"), "网络错误", 1002);
        check(new SocketTimeoutException("slow"), "网络连接异常", 1002);
        check(new UnknownHostException("nowhere"), "网络连接异常", 1002);
    }

    @Test
    public void code10030EndsTheSessionAndShowsLogin() throws Exception {
        UserResponse user = JSON.parseObject(server.signIn("host_a").toJSONString(), UserResponse.class);
        // The saved user gets a token the server does not accept, so the start request is refused
        // with 10030.
        user.token = "expired";
        UserManger.saveToLocal(user, RuntimeEnvironment.getApplication());
        UserManger.saveToCode("host_a", "pass1234", RuntimeEnvironment.getApplication());
        Object[] failCode = new Object[1];
        // The proxy view records the first argument of starBroadcastFail and ignores every other
        // call.
        IBroadcastView view = (IBroadcastView) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IBroadcastView.class}, (proxy, method, args) -> {
                    if (method.getName().equals("starBroadcastFail")) {
                        failCode[0] = args[0];
                    }
                    return null;
                });
        new BroadcastPresent(view).starBroadcast(Collections.singletonMap("activity_id", "1001"));
        waitFor(() -> failCode[0] != null);
        assertEquals(10030, failCode[0]);
        Intent login = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The session is cleared, but the password saved apart from it is kept.
        assertNull(UserManger.mUserResponse);
        assertEquals("pass1234", UserManger.getPassword(RuntimeEnvironment.getApplication()));
    }

    /**
     * All four error paths must agree on both the message and the code.
     */
    private static void check(Throwable e, String msg, int code) {
        HostBasePresent present = new HostBasePresent();
        assertEquals(msg, present.dealError(e, "test"));
        assertEquals(msg, present.dealErrorData(e).msg);
        assertEquals(code, present.dealErrorData(e).code);
        assertEquals(code, CustomException.handleException(e).getCode());
    }
}
