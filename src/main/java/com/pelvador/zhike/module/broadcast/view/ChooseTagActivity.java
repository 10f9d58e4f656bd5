/*
 * Lets the user pick at most three tags from two server-loaded lists and returns the picks to the
 * caller. Tags already chosen by the caller arrive in the "choose_tag" extra and are seeded into
 * resultData as checked before the presenter loads. loadTagFinish fills both lists, puts the
 * seeded objects back in place of matching loaded tags, sets the colors and hands each list to its
 * TagGroup. Taps toggle membership in resultData, and save or the back key return it under "tags"
 * with RESULT_OK.
 */
package com.pelvador.zhike.module.broadcast.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.pelvador.zhike.R;
import com.pelvador.zhike.base.BaseActivity;
import com.pelvador.zhike.data.TagData;
import com.pelvador.zhike.data.TagListResponse;
import com.pelvador.zhike.module.broadcast.present.ChooseTagPresent;
import com.pelvador.zhike.module.broadcast.present.IChooseTagContract;
import com.pelvador.zhike.utils.ListUtils;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;
import com.pelvador.zhike.widget.tag.TagGroup;

import java.util.ArrayList;
import java.util.List;

public class ChooseTagActivity extends BaseActivity implements IChooseTagContract.ITagView {
    private IChooseTagContract.ITagPresent present;
    private TagGroup tagGroup1, tagGroup2;
    private List<TagData> tagData1 = new ArrayList<>();
    private List<TagData> tagData2 = new ArrayList<>();
    /**
     * The single selection shared by both groups; it holds the same TagData objects the groups
     * display, so toggling a tag's check flag changes both at once.
     */
    private List<TagData> resultData = new ArrayList<>();

    public static void startActivityForResult(Activity activity, ArrayList<TagData> initTagList, int requestCode) {
        Intent i = new Intent(activity, ChooseTagActivity.class);
        i.putParcelableArrayListExtra("choose_tag", initTagList);
        activity.startActivityForResult(i, requestCode);
    }

    @Override
    protected void setContentView(Bundle savedInstanceState) {
        setContentView(R.layout.activity_choose_tag);
        ArrayList<TagData> initTag = getIntent().getParcelableArrayListExtra("choose_tag");
        if (!ListUtils.isEmpty(initTag)) {
            for (int i = 0; i < initTag.size(); i++) {
                TagData data = initTag.get(i);
                // Seeded tags are marked checked here so they count toward the three-tag limit
                // before any tag is loaded.
                data.setCheck(true);
                resultData.add(data);
            }
        }
        present = new ChooseTagPresent(this);
        present.loadTag();
        // The progress shown here is hidden by either loadTagFinish or showToast.
        showLoadProgress();
    }

    @Override
    protected void initView() {
        tagGroup1 = findViewById(R.id.ll_tag1);
        tagGroup2 = findViewById(R.id.ll_tag2);
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow finishes without setResult, so no tags go back to the caller, unlike
                // the back key, which goes through closeActivity.
                finish();
            }
        });
        findViewById(R.id.tv_save).setOnClickListener(new OnNoDoubleClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                closeActivity();
            }
        });
        tagGroup1.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(int position, TagData data) {
                addTag(tagGroup1, position, data);
            }
        });
        tagGroup2.setOnTagClickListener(new TagGroup.OnTagClickListener() {
            @Override
            public void onTagClick(int position, TagData data) {
                addTag(tagGroup2, position, data);
            }
        });
    }

    //点击
    private void addTag(TagGroup tagGroup, int position, TagData data) {
        // Tapping a checked tag always unchecks it, even at the limit; for example, with three
        // chosen, tapping a fourth only shows the toast, while tapping one of the three drops the
        // count to two so the next tap can add.
        if (data.isCheck()) {
            resultData.remove(data);
            data.setCheck(!data.isCheck());
            tagGroup.updateData(position, data);
        } else {
            if (resultData.size() == 3) {
                baseShowToast(R.string.choose_tag_num);
            } else {
                data.setCheck(!data.isCheck());
                resultData.add(data);
                tagGroup.updateData(position, data);
            }
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Routing the back key through closeActivity keeps the screen open while nothing is
            // chosen.
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void closeActivity() {
        if (ListUtils.isEmpty(resultData)) {
            baseShowToast("请选择标签");
        } else {
            Intent i = new Intent();
            i.putParcelableArrayListExtra("tags", (ArrayList<TagData>) resultData);
            // The cast holds because resultData is always the ArrayList created with the field.
            setResult(RESULT_OK, i);
            finish();
        }
    }


    @Override
    public void loadTagFinish(TagListResponse response) {
        hideLoadProgress();
        tagData1.clear();
        tagData1.addAll(response.getIndustry());

        tagData2.clear();
        tagData2.addAll(response.getScene());

        if (!ListUtils.isEmpty(resultData)) {
            for (int i = 0; i < resultData.size(); i++) {
                TagData data = resultData.get(i);
                // contains and indexOf use TagData equality, so a seeded tag equal to a loaded one
                // replaces it at the same index; the list then holds the very object in
                // resultData, which lets addTag's remove find it later. Seeded tags matching
                // neither list stay selected but are never shown.
                if (tagData1.contains(data)) {
                    int index = tagData1.indexOf(data);
                    tagData1.remove(data);
                    data.setCheck(true);
                    data.setTextCheckColor(R.color.white);
                    data.setBgCheckColor(R.drawable.shape_creat_tag_blue);
                    tagData1.add(index, data);
                } else if (tagData2.contains(data)) {
                    int index = tagData2.indexOf(data);
                    tagData2.remove(data);
                    data.setCheck(true);
                    data.setTextCheckColor(R.color.white);
                    data.setBgCheckColor(R.drawable.shape_creat_tag_blue);
                    tagData2.add(index, data);
                }
            }
        }
        // Colors are set on every tag, seeded replacements included, so checked and unchecked tags
        // look the same in both groups.
        for (TagData tag : tagData1) {
            tag.setBgCheckColor(R.drawable.shape_creat_tag_blue);
            tag.setTextCheckColor(R.color.white);
            tag.setBgNormalColor(R.drawable.shape_creat_tag_f2);
            tag.setTextNormalColor(R.color.color_55);
        }
        for (TagData tag : tagData2) {
            tag.setBgCheckColor(R.drawable.shape_creat_tag_blue);
            tag.setTextCheckColor(R.color.white);
            tag.setBgNormalColor(R.drawable.shape_creat_tag_f2);
            tag.setTextNormalColor(R.color.color_55);
        }
        tagGroup1.setTags(tagData1);
        tagGroup2.setTags(tagData2);
    }

    @Override
    public void showToast(String s) {
        // Hiding the progress first keeps a presenter message from leaving the loading indicator
        // on screen.
        hideLoadProgress();
        baseShowToast(s);
    }
}
