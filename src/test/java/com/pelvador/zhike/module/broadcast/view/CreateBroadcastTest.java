/*
 * Robolectric tests for the broadcast creation form, driven from the home screen. open() taps
 * create on MainListActivity and starts the captured intent; title() round-trips through
 * EditTextActivity, and pickImage() goes through BoxingActivity. create() taps create and reads
 * the new id from the room intent. Results come back only when handed over with receiveResult.
 * Assertions compare the form's text views with the JSON the test server recorded for the created
 * broadcast.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.bigkoo.pickerview.listener.OnTimeSelectListener;
import com.bigkoo.pickerview.view.TimePickerView;
import com.bilibili.boxing_impl.ui.BoxingActivity;
import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.module.main.view.MainListActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import okhttp3.OkHttpClient;
import okhttp3.Request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CreateBroadcastTest extends AppTest {

    @Test
    public void titleComesBackTrimmedFromEditText() throws Exception {
        CreateBroadcastActivity form = open(home("host_a"));
        EditTextActivity edit = title(form, "  春季新品发布  ");
        // The first edit starts from no title, so the editor is launched with an empty text extra.
        assertEquals("", edit.getIntent().getStringExtra("text"));
        // Surrounding spaces are trimmed before the form shows the title, and the server stores
        // the same trimmed value.
        assertEquals("春季新品发布", text(form, R.id.tv_info_title));
        assertEquals("春季新品发布", server.broadcast(create(form)).getString("title"));
    }

    @Test
    public void blankTitleIsRefusedAndBackKeepsTheOldTitle() throws Exception {
        CreateBroadcastActivity form = open(home("host_a"));
        title(form, "旧标题");
        // A title of only spaces trims to empty, so the editor refuses it, stays open, and shows
        // it was launched with the previous title.
        EditTextActivity edit = title(form, "   ");
        assertEquals("旧标题", edit.getIntent().getStringExtra("text"));
        assertTrue(ShadowToast.showedToast("请输入活动标题"));
        assertFalse(edit.isFinishing());
        tap(edit.findViewById(R.id.iv_back));
        // Whatever result the editor set on back is handed over, and the form must still keep the
        // old title.
        shadowOf(form).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("旧标题", text(form, R.id.tv_info_title));
    }

    @Test
    public void startTimeDefaultsToAnHourAheadAndTakesThePickersChoice() throws Exception {
        // Sampled before and after opening, so a minute boundary crossed in between still matches
        // one of the two strings.
        String before = hourAhead();
        CreateBroadcastActivity form = open(home("host_a"));
        assertTrue(Arrays.asList(before, hourAhead()).contains(text(form, R.id.tv_info_time)));
        tap(form.findViewById(R.id.tv_info_time));
        Dialog picker = ShadowDialog.getLatestDialog();
        NumberPicker year = picker.findViewById(R.id.year);
        year.setValue(year.getValue() + 1);
        // setValue alone does not fire the listener, so it is called by hand with the old and new
        // year for the dialog to see the change.
        shadowOf(year).getOnValueChangeListener().onValueChange(year, year.getValue() - 1, year.getValue());
        // Builds the form's display format: four-digit year, then two-digit month, day, hour and
        // minute.
        String chosen = String.format(Locale.US, "%d-%02d-%02d %02d:%02d", year.getValue(), wheel(picker, R.id.month),
                wheel(picker, R.id.day), wheel(picker, R.id.hour), wheel(picker, R.id.min));
        tap(picker.findViewById(R.id.tv_sure));
        assertFalse(picker.isShowing());
        assertEquals(chosen, text(form, R.id.tv_info_time));
        // The server receives the same time with ":00" appended for seconds.
        assertEquals(chosen + ":00", server.broadcast(create(titled(form))).getString("start_time"));
    }

    @Test
    public void earlierChoiceIsRaisedToAnHourAhead() throws Exception {
        CreateBroadcastActivity form = open(home("host_a"));
        tap(form.findViewById(R.id.tv_info_time));
        // A time the picker lets through once its range (fixed when first opened) has gone stale.
        String before = hourAhead();
        // Reflection reaches the private pvTime field and every field of TimePickerView typed
        // OnTimeSelectListener, then feeds the current time straight to the listener, skipping the
        // picker's own range.
        Field f = CreateBroadcastActivity.class.getDeclaredField("pvTime");
        f.setAccessible(true);
        for (Field l : TimePickerView.class.getDeclaredFields()) {
            if (l.getType() == OnTimeSelectListener.class) {
                l.setAccessible(true);
                ((OnTimeSelectListener) l.get(f.get(form))).onTimeSelect(new Date(), null);
            }
        }
        // The current time is earlier than an hour ahead, so the form is expected to show the
        // one-hour-ahead value instead.
        assertTrue(Arrays.asList(before, hourAhead()).contains(text(form, R.id.tv_info_time)));
    }

    @Test
    public void switchesAndNoDelayChoiceAreSentAndPassedOn() throws Exception {
        CreateBroadcastActivity form = titled(open(home("host_a")));
        // One tap on each switch is expected to make the server record N for both is_portrait and
        // is_playback.
        tap(form.findViewById(R.id.sw_orientation));
        tap(form.findViewById(R.id.sw_back_play));
        tap(form.findViewById(R.id.tv_info_delay));
        ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The first row of the delay dialog's content is expected to be the no-delay option.
        tap(((ViewGroup) rows.getChildAt(0)).getChildAt(0));
        assertEquals(form.getString(R.string.no_delay), text(form, R.id.tv_info_delay));
        String id = create(form);
        JSONObject b = server.broadcast(id);
        // delay_status Y on the server goes with the room intent's noDelay extra set to true.
        assertEquals("N/N/Y", b.getString("is_portrait") + "/" + b.getString("is_playback") + "/" + b.getString("delay_status"));
        Intent room = shadowOf(form).getNextStartedActivity();
        assertTrue(room.getBooleanExtra("noDelay", false));
        assertEquals("N", room.getStringExtra("orientation"));
    }

    @Test
    public void delayChoiceIsOfferedOnlyWhenTheServerAllowsIt() throws Exception {
        // host_b's setting leaves delay disabled; the form is started directly and waits until the
        // latest dialog is no longer showing, since open() waits for the row to enable.
        home("host_b");
        CreateBroadcastActivity form = start(CreateBroadcastActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CreateBroadcastActivity.class)).get();
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertFalse(form.findViewById(R.id.tv_info_delay).isEnabled());
        assertEquals(form.getString(R.string.delay), text(form, R.id.tv_info_delay));
    }

    @Test
    public void coverImageIsUploadedAndUsedAsImgUrl() throws Exception {
        CreateBroadcastActivity form = titled(open(home("host_a")));
        byte[] image = pickImage(form);
        JSONObject b = server.broadcast(create(form));
        assertEquals("upload/1.jpg", b.getString("img_url"));
        // The file is fetched back over HTTP from the test server and must equal the picked bytes
        // exactly.
        byte[] stored = new OkHttpClient().newCall(new Request.Builder().url(server.url() + "upload/1.jpg").build())
                .execute().body().bytes();
        assertArrayEquals(image, stored);
    }

    @Test
    public void createOpensTheRoomAndTheNextVisitStartsFromTheSettings() throws Exception {
        MainListActivity home = home("host_a");
        CreateBroadcastActivity form = open(home);
        tap(form.findViewById(R.id.tv_create));
        // With no title yet, create is refused with a toast and no room opens.
        waitForToast("请填写直播标题");
        tap(form.findViewById(R.id.sw_orientation));
        String id = create(titled(form));
        Intent room = shadowOf(form).getNextStartedActivity();
        assertEquals(BroadcastActivity.class.getName(), room.getComponent().getClassName());
        assertEquals(id, room.getStringExtra("id"));
        assertTrue(room.getBooleanExtra("formCreate", false));
        // The default true is passed here, so the check passes only if the extra is present and
        // false.
        assertFalse(room.getBooleanExtra("noDelay", true));
        assertTrue(form.isFinishing());
        // Reopening from the same home screen is expected to restore the saved title and the
        // orientation switch left off.
        CreateBroadcastActivity next = open(home);
        assertEquals("测试直播", text(next, R.id.tv_info_title));
        assertFalse(((Switch) next.findViewById(R.id.sw_orientation)).isChecked());
    }

    @Test
    public void rememberOffClearsTheFormImageIncluded() throws Exception {
        CreateBroadcastActivity form = titled(open(home("host_a")));
        pickImage(form);
        tap(form.findViewById(R.id.sw_save));
        Dialog ask = ShadowDialog.getLatestDialog();
        // tv_2 in the confirmation dialog is expected to clear the form, so title and time both
        // read empty.
        tap(ask.findViewById(R.id.tv_2));
        assertEquals("", text(form, R.id.tv_info_title) + text(form, R.id.tv_info_time));
        titled(form);
        tap(form.findViewById(R.id.tv_create));
        // With the time cleared, create is refused until one is chosen again.
        waitForToast("请选择直播时间");
        tap(form.findViewById(R.id.tv_info_time));
        // Confirming without moving the wheels accepts the picker's current value.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.tv_sure));
        // An empty img_url shows the picked cover was cleared along with the text fields.
        assertEquals("", server.broadcast(create(form)).getString("img_url"));
    }

    // ---- helpers ----

    private MainListActivity home(String account) {
        signIn(account);
        return start(MainListActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainListActivity.class)).get();
    }

    /** Taps create on the home screen and waits for the form and its delay setting. */
    private CreateBroadcastActivity open(MainListActivity home) throws Exception {
        tap(home.findViewById(R.id.tv_create));
        // waitForStarted yields the intent the home screen launched, which is started here as the
        // form under test.
        CreateBroadcastActivity form = start(CreateBroadcastActivity.class, waitForStarted(home)).get();
        // Tests wait for the delay row to enable, so each one begins with that setting applied.
        waitFor(() -> form.findViewById(R.id.tv_info_delay).isEnabled());
        return form;
    }

    /** Taps the title, types the text into EditTextActivity, saves and hands back its result if it closed. */
    private EditTextActivity title(CreateBroadcastActivity form, String text) throws Exception {
        tap(form.findViewById(R.id.tv_info_title));
        Intent sent = waitForStarted(form);
        EditTextActivity edit = start(EditTextActivity.class, sent).get();
        ((EditText) edit.findViewById(R.id.edit_title)).setText(text);
        tap(edit.findViewById(R.id.tv_save));
        // A refused editor stays open, so only a finished editor's result is passed back;
        // otherwise the form keeps its current title.
        if (edit.isFinishing()) {
            shadowOf(form).receiveResult(sent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        }
        return edit;
    }

    private CreateBroadcastActivity titled(CreateBroadcastActivity form) throws Exception {
        title(form, "测试直播");
        return form;
    }

    /** Picks a cover in the image picker and waits until it is compressed and shown. */
    private byte[] pickImage(CreateBroadcastActivity form) throws Exception {
        // A temp directory holding one file is given to the picker through a system property,
        // which is cleared again before returning.
        File dir = Files.createTempDirectory("covers").toFile();
        byte[] image = "cover image bytes".getBytes("UTF-8");
        Files.write(new File(dir, "cover.png").toPath(), image);
        System.setProperty(BoxingActivity.PROPERTY_PICKER_DIR, dir.getPath());
        // The current drawable is kept so the wait below can tell when the picked cover replaces
        // it.
        final Object placeholder = ((ImageView) form.findViewById(R.id.iv_choose)).getDrawable();
        tap(form.findViewById(R.id.iv_choose));
        Intent sent = waitForStarted(form);
        BoxingActivity picker = start(BoxingActivity.class, sent).get();
        // The list is expected to be the second child of the first content child, and item 0 is
        // the only file placed there.
        ListView list = (ListView) ((ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
        list.performItemClick(null, 0, 0);
        shadowOf(form).receiveResult(sent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(() -> ((ImageView) form.findViewById(R.id.iv_choose)).getDrawable() != placeholder);
        System.clearProperty(BoxingActivity.PROPERTY_PICKER_DIR);
        return image;
    }

    /** Taps create and returns the id of the broadcast that opened its room. */
    private String create(CreateBroadcastActivity form) throws Exception {
        tap(form.findViewById(R.id.tv_create));
        // peek rather than get leaves the started intent queued for tests that read it afterwards
        // with getNextStartedActivity.
        waitFor(() -> shadowOf(form).peekNextStartedActivity() != null);
        return shadowOf(form).peekNextStartedActivity().getStringExtra("id");
    }

    private static void tap(View view) {
        // Past OnNoDoubleClickListener's interval.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.performClick();
        // Runs whatever the click posted to the main looper before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(CreateBroadcastActivity form, int id) {
        return ((TextView) form.findViewById(id)).getText().toString();
    }

    private static int wheel(Dialog picker, int id) {
        return ((NumberPicker) picker.findViewById(id)).getValue();
    }

    private static String hourAhead() {
        // One hour from now in the form's own string format, matching both its default and a
        // raised time.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, 1);
        return CreateBroadcastActivity.dateToString(c.getTime());
    }
}
