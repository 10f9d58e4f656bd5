package com.pelvador.zhike;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelvador.stubserver.ReplacementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the replacement server runs for each test and the app is pointed at it
 * through the zhike.server setting; helpers start activities as the system would and wait for the
 * app's background calls to come back to the main thread.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected ReplacementServer server;

    @Before
    public void startServer() {
        server = ReplacementServer.start(0);
        System.setProperty("zhike.server", server.url());
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("zhike.server");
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
