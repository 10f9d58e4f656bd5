/*
 * Tests the scan screen reached from the login screen's scan link. frame writes a QR code PNG and
 * points ScanBaseActivity.PROPERTY_SCAN_IMAGE at it, and the scanner decodes that file as its
 * camera frame; clearFrame removes the property after each test. Codes carry the "PelvadorParams:"
 * marker and an activity_id. The outcome is either the room opening with the scanner closed, or an
 * error toast, dialog or hint followed by a rescan after 2 seconds. Several tests swap the frame
 * before that rescan to check the next code. scan signs in, sets permissions and the first frame,
 * then starts ScanActivity from the login screen's intent.
 */
package com.pelvador.zhike.module.login;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mss.libzxing.zxing.activities.ScanBaseActivity;
import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.module.broadcast.view.BroadcastActivity;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The camera frame is a QR image; legacy graphics, as native decodeFile fails on JDK 17. */
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class ScanJobsTest extends AppTest {

    /**
     * The two permissions the scanner asks for and checks before opening a room.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void clearFrame() {
        // A system property is JVM-wide, so leaving it set would feed this frame to a later test.
        System.clearProperty(ScanBaseActivity.PROPERTY_SCAN_IMAGE);
    }

    @Test
    public void codeWithMarkerOpensRoomFromScanAndClosesScanner() throws Exception {
        Activity scan = scan("PelvadorParams:activity_id=1006&from=poster", true);
        Intent room = waitForStarted(scan);
        assertEquals(BroadcastActivity.class.getName(), room.getComponent().getClassName());
        // The room intent carries the id, scan true, formCreate false, noDelay true and
        // orientation "N".
        assertEquals("1006", room.getStringExtra("id"));
        assertTrue(room.getBooleanExtra("scan", false));
        assertFalse(room.getBooleanExtra("formCreate", true));
        assertTrue(room.getBooleanExtra("noDelay", false));
        assertEquals("N", room.getStringExtra("orientation"));
        assertTrue(scan.isFinishing());
    }

    @Test
    public void codeWithoutMarkerOrIdShowsScanErrorAndScansAgainAfter2s() throws Exception {
        // The code holds an id but lacks the marker, so it fails.
        Activity scan = scan("https://example.com/live/1006", true);
        waitForToast(scan.getString(R.string.scan_error));
        // The next frame has the marker but an empty id, so the rescan fails as well.
        frame("PelvadorParams:activity_id=");
        // At 1.9 seconds only the first toast has shown; at 2.0 seconds the rescan shows the
        // second, so the delay is 2 seconds.
        idle(1900);
        assertEquals(1, ShadowToast.shownToastCount());
        idle(100);
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(next(scan));
    }

    @Test
    public void closedRoomShowsCountdownDialogThenScanningGoesOn() throws Exception {
        Activity scan = scan("PelvadorParams:activity_id=1002", true);
        // Broadcast 1002 is closed, so a dialog with a counting-down button is shown instead of a
        // room.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(scan.getString(R.string.forbid_room_in)));
        TextView button = dialog.findViewById(R.id.tv_1);
        waitFor(() -> button.getText().toString().matches("我知道了\\([0-9]\\)")); // counting down
        frame("PelvadorParams:activity_id=2002"); // closed by its host this time
        // The tap closes the dialog; 2 seconds later the rescan reads 2002 and shows a new dialog.
        button.performClick();
        assertFalse(dialog.isShowing());
        idle(2000);
        waitFor(() -> ShadowDialog.getLatestDialog() != dialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void roomAlreadyLiveShowsHintAndScanningGoesOn() throws Exception {
        Activity scan = scan("PelvadorParams:activity_id=1003", true);
        // Broadcast 1003 is already live, so only a hint is shown.
        waitForToast("正在直播中，请勿重复扫描");
        frame("PelvadorParams:activity_id=1001");
        idle(2000);
        // After 2 seconds the rescan reads 1001 and opens its room.
        assertEquals("1001", waitForStarted(scan).getStringExtra("id"));
    }

    @Test
    public void withoutPermissionsResultIsHeldAndAskedForThenScanningResumes() throws Exception {
        // Without the permissions, the decoded result is held and the scanner asks for them.
        Activity scan = scan("PelvadorParams:activity_id=1001", false);
        waitFor(() -> shadowOf(scan).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(scan).getLastRequestedPermission();
        assertArrayEquals(PERMISSIONS, asked.requestedPermissions);
        // With both denied, a toast is shown; 2 seconds later the scanner asks again with a new
        // request, and no room starts.
        scan.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(scan.getString(R.string.voice_video_limits), ShadowToast.getTextOfLatestToast());
        idle(2000);
        assertNotSame(asked, shadowOf(scan).getLastRequestedPermission());
        assertNull(next(scan));

        // The shadow app grants the permissions before the granted result is reported, so the
        // screen's own permission check passes too.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        scan.onRequestPermissionsResult(0, PERMISSIONS, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        waitFor(() -> next(scan) != null);
    }

    /** Signed in earlier (saved user), the user opens the app and taps the scan link. */
    private Activity scan(String code, boolean permitted) throws Exception {
        signIn("host_a");
        if (permitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        }
        // The frame is set before the app launches, so the scanner finds it on its first read.
        frame(code);
        Activity login = launch();
        login.findViewById(R.id.tv_scan).performClick();
        // ScanActivity is started from the intent the scan link fired.
        return start(ScanActivity.class, next(login)).get();
    }

    /** The next screen of the app this one started, skipping permission prompts; null if none. */
    private static Intent next(Activity from) {
        Intent i;
        do {
            i = shadowOf(from).getNextStartedActivity();
        } while (i != null && i.getComponent() == null);
        return i;
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Points the camera at a QR code of this text. */
    private void frame(String text) throws Exception {
        // Encodes a 240 by 240 matrix; pixel i maps to column i % 240 and row i / 240, so i = 241
        // is (1, 1).
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        int[] pixels = new int[240 * 240];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = matrix.get(i % 240, i / 240) ? Color.BLACK : Color.WHITE;
        }
        File file = folder.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect.
            Bitmap.createBitmap(pixels, 240, 240, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.setProperty(ScanBaseActivity.PROPERTY_SCAN_IMAGE, file.getPath());
    }
}
