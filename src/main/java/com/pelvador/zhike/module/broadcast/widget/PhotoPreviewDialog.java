/*
 * Dialog that pages through a list of image paths in a pager, starting at a given index, with a
 * row of dots marking the current image. The constructor copies the list. onCreate sets up the
 * pager, moves it to the start index and builds the dots. After that, each page change updates
 * which dot is marked. Tapping an image dismisses the dialog.
 */
package com.pelvador.zhike.module.broadcast.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.donkingliang.imageselector.adapter.ImagePreviewAdapter;
import com.donkingliang.imageselector.view.MyViewPager;
import com.pelvador.zhike.R;
import com.pelvador.zhike.base.BaseBottomDialog;

import java.util.ArrayList;
import java.util.List;

public class PhotoPreviewDialog extends BaseBottomDialog {
    private Context mContext;
    private int position = 0;
    private ArrayList<String> mSelectImages = new ArrayList<String>();

    private MyViewPager vpImage;
    private LinearLayout pointLayout;

    public PhotoPreviewDialog(Context context, List<String> list, int position) {
        super(context);
        this.mContext = context;
        this.position = position;
        mSelectImages.clear();
        // The images are copied into this dialog's own list, so later changes to the caller's list
        // do not affect the pager.
        mSelectImages.addAll(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_image_activity_preview);
        vpImage = findViewById(R.id.vp_image);
        pointLayout = findViewById(R.id.ll_point);
        initViewPager();
        // The start page is set after the adapter is attached. setChoose is then called directly,
        // so the dots are built and marked even if no page-change callback fires, as when the
        // start page is 0.
        vpImage.setCurrentItem(position);
        setChoose(position);
    }

    private void setChoose(int position) {
        // The dots are rebuilt only when their count differs from the image count, so the first
        // call creates them and later calls only update their state.
        if (pointLayout.getChildCount() != mSelectImages.size()) {
            pointLayout.removeAllViews();
            for (int i = 0; i < mSelectImages.size(); i++) {
                ImageView imageView = new ImageView(mContext);
                imageView.setBackgroundResource(R.drawable.select_image_viewpage_point);
                pointLayout.addView(imageView);
            }
        }
        // Exactly the dot at the current position is enabled and all others are disabled. For 3
        // images at position 1, dots 0 and 2 are disabled and dot 1 is enabled.
        for (int i = 0; i < pointLayout.getChildCount(); i++) {
            if (position == i) {
                pointLayout.getChildAt(i).setEnabled(true);
            } else {
                pointLayout.getChildAt(i).setEnabled(false);
            }
        }
    }

    private void initViewPager() {
        ImagePreviewAdapter previewAdapter = new ImagePreviewAdapter(mContext, mSelectImages);
        // A tap on any previewed image closes the dialog.
        previewAdapter.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        vpImage.setAdapter(previewAdapter);
        vpImage.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Each page change moves the marked dot to the newly selected page.
                setChoose(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

}
