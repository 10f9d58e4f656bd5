/*
 * Binds one answer to a question into a list row: the author's avatar and name, the answer text
 * with emoji, the time, a role tag, a public or private tag, and up to a strip of thumbnails.
 * BaseQuickAdapter calls convert for each visible row, and because rows are recycled every view
 * state is set on both branches instead of relying on layout defaults. Tapping a thumbnail opens
 * PhotoPreviewDialog over the whole image list, starting at the tapped image.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.pelvador.zhike.R;
import com.pelvador.zhike.data.QuestionAnswerListDataBean;
import com.pelvador.zhike.utils.BaseUtil;
import com.pelvador.zhike.utils.DensityUtils;
import com.pelvador.zhike.utils.ListUtils;
import com.pelvador.zhike.utils.OnNoDoubleClickListener;
import com.pelvador.zhike.utils.image.ImageUtils;
import com.pelvador.zhike.widget.FlowImageLayout;
import com.pelvador.zhike.widget.GlideRoundTransform;
import com.pelvador.zhike.widget.emoji.EmojiUtils;

public class AnswerAdapter extends BaseQuickAdapter<QuestionAnswerListDataBean.ListsBean.AnswersBean, BaseViewHolder> {

    public AnswerAdapter(Context context) {
        super(R.layout.item_answer);
    }

    @Override
    protected void convert(@NonNull BaseViewHolder helper, final QuestionAnswerListDataBean.ListsBean.AnswersBean item) {
        if (item == null) {
            return;
        }
        // A missing or empty nickname falls back to a fixed placeholder name, so the name view is
        // never blank.
        String name = item.nick_name;
        if (TextUtils.isEmpty(name)) {
            name = "未知";
        }
        ImageView portrait = helper.getView(R.id.iv_avatar);
        // The avatar is loaded with Glide and circle-cropped, and the same default avatar is shown
        // while loading and when the load fails.
        Glide.with(mContext)
                .load(ImageUtils.loadImageUrl(item.avatar))
                .apply(new RequestOptions()
                        .placeholder(R.mipmap.ic_avatar)
                        .error(R.mipmap.ic_avatar)
                        .transforms(new CircleCrop()))
                .into(portrait);

        // The name is shortened by BaseUtil.getLimitString with a limit of 10 before display.
        helper.setText(R.id.tv_an_name, BaseUtil.getLimitString(name, 10));
        final TextView tv_host_tag = helper.getView(R.id.tv_host_tag);
        TextView tv_open_tag = helper.getView(R.id.tv_open_tag);
        TextView content = helper.getView(R.id.tv_an_content);
        //回答内容
        final String msgContent = item.content.txt;
        // An empty answer text hides the text view, but the text is still converted and set below,
        // so the view never keeps a previous row's text.
        if (TextUtils.isEmpty(msgContent)) {
            content.setVisibility(View.GONE);
        } else {
            content.setVisibility(View.VISIBLE);
        }
        CharSequence emojiText = EmojiUtils.getEmojiText(mContext, msgContent);
        helper.setText(R.id.tv_an_content, emojiText);

        //时间
        helper.setText(R.id.tv_an_time, item.created_at);
        // The role match is case-sensitive and accepts only these two spellings; any other value,
        // including null, gets the host tag and style.
        if (TextUtils.equals("assistant", item.role_name) || TextUtils.equals("ASSISTANT", item.role_name)) {
            tv_host_tag.setText("助理");
            tv_host_tag.setBackgroundResource(R.drawable.shape_tag_assistant);
        } else {
            tv_host_tag.setText("主持人");
            tv_host_tag.setBackgroundResource(R.drawable.shape_tag_host);
        }
        // is_open is compared as the string "1"; any other value, null included, shows the private
        // tag with its own colour and background.
        if (TextUtils.equals("1", item.is_open)) {
            tv_open_tag.setText("公开");
            tv_open_tag.setTextColor(mContext.getColor(R.color.color_0FBDAA));
            tv_open_tag.setBackgroundResource(R.drawable.shape_tag_open);
        } else {
            tv_open_tag.setText("私密");
            tv_open_tag.setTextColor(mContext.getColor(R.color.color_FF8419));
            tv_open_tag.setBackgroundResource(R.drawable.shape_tag_privacy);
        }
        FlowImageLayout container = helper.getView(R.id.fl_image);
        container.setMaxLines(2);
        if (!ListUtils.isEmpty(item.content.imgList)) {
            ViewGroup.LayoutParams layoutParams = container.getLayoutParams();
            // The strip is sized to fit the images exactly: 50dp per image plus a 4dp gap between
            // neighbours, converted to pixels. For 3 images that is 50*3 + 2*4 = 158dp.
            layoutParams.width = DensityUtils.dpToPxInt(50 * item.content.imgList.size() + (item.content.imgList.size() - 1) * 4);
            container.setLayoutParams(layoutParams);
            container.setVisibility(View.VISIBLE);
            // A recycled row may still hold thumbnails from an earlier answer, so the old children
            // are removed before the new ones are added.
            container.removeAllViews();
            for (int i = 0; i < item.content.imgList.size(); i++) {
                final ImageView imageView = new ImageView(mContext);
                imageView.setBackgroundResource(R.drawable.chat_bg_image);
                Glide
                        .with(mContext)
                        .load(item.content.imgList.get(i))
                        .apply(new RequestOptions().transforms(new GlideRoundTransform(mContext, 2)))
                        .into(imageView);
                // Each thumbnail is fixed at 50dp square, which matches the width worked out
                // above.
                imageView.setLayoutParams(new ViewGroup.LayoutParams(DensityUtils.dpToPxInt(50), DensityUtils.dpToPxInt(50)));
                container.addView(imageView);
                // The loop index is copied to a final local so the anonymous listener can capture
                // it and open the preview at this image.
                final int finalI = i;
                imageView.setOnClickListener(new OnNoDoubleClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        PhotoPreviewDialog dialog = new PhotoPreviewDialog(mContext, item.content.imgList, finalI);
                        dialog.show();
                    }
                });
            }
        } else {
            // With no images the strip is hidden, so it takes no space in the row.
            container.setVisibility(View.GONE);
        }

    }
}
