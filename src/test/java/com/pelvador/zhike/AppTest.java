package com.pelvador.zhike;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.stubserver.ReplacementServer;
import com.pelvador.zhike.base.UserManger;
import com.pelvador.zhike.data.UserResponse;
import com.pelvador.zhike.module.broadcast.view.BroadcastActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the replacement server runs for each test and the app is pointed at it
 * through the zhike.server setting; helpers start activities as the system would and wait for the
 * app's background calls to come back to the main thread, and shared steps of the broadcast room
 * (liveOnChannel: a live room joined to its channel through the real connect service).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final String REAL_SERVICES = "robolectric.bindRealServices";

    protected ReplacementServer server;
    private ActivityController<BroadcastActivity> channelRoom;

    @Before
    public void startServer() {
        server = ReplacementServer.start(0);
        System.setProperty("zhike.server", server.url());
    }

    @After
    public void stopServer() throws Exception {
        try {
            if (channelRoom != null) {
                channelRoom.pause().stop().destroy();
            }
        } finally {
            if (Boolean.getBoolean(REAL_SERVICES)) {
                // the live room on the channel leaves neither real services nor its SDK to the next test
                System.clearProperty(REAL_SERVICES);
                resetSdk();
            }
            server.stop();
            System.clearProperty("zhike.server");
        }
    }

    /** Signs the account in on the server and keeps the session as the login screen does. */
    protected void signIn(String account) {
        UserManger.saveToLocal(server.signIn(account).toJavaObject(UserResponse.class), RuntimeEnvironment.getApplication());
    }

    /** Calls api/app/{path} as host_a's other device would (its own session); fields as name, value pairs. */
    protected void fromOtherDevice(String path, String... fields) throws IOException {
        FormBody.Builder form = new FormBody.Builder().add("token", server.signIn("host_a").getString("token"));
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1]);
        }
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "api/app/" + path).post(form.build()).build())
                .execute().close();
    }

    /** Starts the broadcast room that an activity sent the app to; waits for its info panel (or its closing). */
    protected static ActivityController<BroadcastActivity> enterRoom(Activity from) throws Exception {
        ActivityController<BroadcastActivity> c = start(BroadcastActivity.class, waitForStarted(from));
        waitFor(() -> c.get().isFinishing() || c.get().findViewById(R.id.cl_info).getVisibility() == View.VISIBLE);
        return c;
    }

    /** Taps start in the room's info panel and lets the 3-2-1 countdown run out. */
    protected static void goLive(BroadcastActivity room) throws Exception {
        room.findViewById(R.id.tv_info_start).performClick();
        waitFor(() -> room.findViewById(R.id.cl_info).getVisibility() == View.GONE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /**
     * host_a goes live in broadcast 1001 (auth_chat "1"), opened as the app opens it; returns once the
     * room's IM is on channel ch_1001 of the server's message and chat servers, through VHIM and the
     * real PelvadorConnectService. The room is closed after the test.
     */
    protected BroadcastActivity liveOnChannel() throws Exception {
        // bindService creates and binds the connect service, as the system would
        System.setProperty(REAL_SERVICES, "true");
        // the SDK is a process singleton: the room starts with a fresh one
        resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        PelvadorSDK.getInstance().init(app, app.getString(R.string.sdk_app_id));
        signIn("host_a");
        Activity from = Robolectric.setupActivity(Activity.class);
        BroadcastActivity.startActivity(from, false, false, "1001", "Y");
        channelRoom = enterRoom(from);
        goLive(channelRoom.get());
        waitFor(() -> server.online("ch_1001")[0] == 1 && server.online("ch_1001")[1] == 1);
        return channelRoom.get();
    }

    private static void resetSdk() throws ReflectiveOperationException {
        Field f = PelvadorSDK.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Starts the activity that the manifest's launcher intent names. */
    protected static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity of an intent that the app sent (as the system would). */
    protected static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent).setup();
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not reached");
    }

    /** Waits until a toast with this text was shown. */
    protected static void waitForToast(final String text) throws Exception {
        waitFor(() -> ShadowToast.showedToast(text));
    }

    /** The next activity the given one started, waiting for it. */
    protected static Intent waitForStarted(final Activity from) throws Exception {
        final Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = shadowOf(from).getNextStartedActivity()) != null);
        return found[0];
    }

    /** The texts of the shown TextViews under a view, in layout order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
