/*
 * Robolectric tests for ChooseTagActivity. open() signs in, turns id/name pairs into the preset
 * TagData list and launches the screen through its own startActivityForResult. It then replays the
 * captured intent and waits until the scene group holds four views. Each test clicks tag views in
 * the industry and scene groups and reads their selection through selected(). It then checks
 * toasts, the result code and the parcelable "tags" list in the result intent.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.ViewGroup;

import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;
import com.pelvador.zhike.data.TagData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChooseTagTest extends AppTest {

    @Test
    public void chosenTagsAreCheckedAFourthIsRefusedAndSaveReturnsThem() throws Exception {
        ChooseTagActivity chooser = open("1", "电商零售", "101", "产品发布");
        ViewGroup industry = chooser.findViewById(R.id.ll_tag1);
        ViewGroup scene = chooser.findViewById(R.id.ll_tag2);
        // Each preset is expected to select exactly one view: id 1 at index 0 of the industry
        // group and 101 at index 0 of the scene group.
        assertEquals("true false false false / true false false false", selected(industry) + " / " + selected(scene));
        // Two presets plus these two clicks would make four chosen, so the second click is
        // expected to be refused with the choose_tag_num toast, leaving index 2 unselected.
        industry.getChildAt(1).performClick();
        industry.getChildAt(2).performClick();
        assertTrue(ShadowToast.showedToast(chooser.getString(R.string.choose_tag_num)));
        assertEquals("true true false false", selected(industry));
        chooser.findViewById(R.id.tv_save).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        List<TagData> tags = shadowOf(chooser).getResultIntent().getParcelableArrayListExtra("tags");
        // The result keeps the presets first and appends the newly clicked industry tag, giving
        // ids 1, 101, 2.
        assertEquals("1 101 2", tags.get(0).getId() + " " + tags.get(1).getId() + " " + tags.get(2).getId());
    }

    @Test
    public void noTagChosenIsRefusedOnSaveAndBack() throws Exception {
        ChooseTagActivity chooser = open("102", "公开课");
        ((ViewGroup) chooser.findViewById(R.id.ll_tag2)).getChildAt(1).performClick();
        chooser.findViewById(R.id.tv_save).performClick();
        chooser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Save and the back key each raise the same refusal toast, so two toasts in all, and the
        // screen must stay open.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals("请选择标签", ShadowToast.getTextOfLatestToast());
        assertFalse(chooser.isFinishing());
    }

    /** Starts the tag screen through its own startActivityForResult with these tags (id, name, ...) chosen. */
    private ChooseTagActivity open(String... tags) throws Exception {
        signIn("host_a");
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ArrayList<TagData> chosen = new ArrayList<>();
        // The varargs are read as id/name pairs; an odd count would throw at tags[i + 1].
        for (int i = 0; i < tags.length; i += 2) {
            TagData tag = new TagData();
            tag.setId(tags[i]);
            tag.setName(tags[i + 1]);
            chosen.add(tag);
        }
        ChooseTagActivity.startActivityForResult(caller, chosen, 1);
        // The launch only reaches the shadow's queue, so the intent, with whatever extras
        // startActivityForResult put in, is taken from there and started under test.
        ShadowActivity.IntentForResult sent = shadowOf(caller).getNextStartedActivityForResult();
        ChooseTagActivity chooser = start(ChooseTagActivity.class, sent.intent).get();
        waitFor(() -> ((ViewGroup) chooser.findViewById(R.id.ll_tag2)).getChildCount() == 4);
        return chooser;
    }

    /**
     * Joins each child's isSelected() with single spaces, e.g. four children with only the first
     * selected give "true false false false".
     */
    private static String selected(ViewGroup group) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < group.getChildCount(); i++) {
            out.append(i == 0 ? "" : " ").append(group.getChildAt(i).isSelected());
        }
        return out.toString();
    }
}
