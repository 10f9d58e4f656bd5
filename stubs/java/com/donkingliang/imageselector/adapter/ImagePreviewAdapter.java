// Stand-in for the unavailable library ImageSelector (com.donkingliang.imageselector): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.donkingliang.imageselector.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

/**
 * One page per image path (a file path or URL), each an ImageView loaded with Glide. Tapping an
 * image calls the listener given to setClickListener.
 */
public class ImagePreviewAdapter extends PagerAdapter {
    private final Context mContext;
    private final ArrayList<String> mPaths;
    private View.OnClickListener mClickListener;

    public ImagePreviewAdapter(Context context, ArrayList<String> paths) {
        this.mContext = context;
        this.mPaths = paths == null ? new ArrayList<String>() : paths;
    }

    /** Called with the tapped ImageView. */
    public void setClickListener(View.OnClickListener clickListener) {
        this.mClickListener = clickListener;
    }

    @Override
    public int getCount() {
        return mPaths.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        ImageView imageView = new ImageView(mContext);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mClickListener != null) {
                    mClickListener.onClick(v);
                }
            }
        });
        container.addView(imageView);
        Glide.with(mContext).load(mPaths.get(position)).into(imageView);
        return imageView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        View view = (View) object;
        container.removeView(view);
        if (view instanceof ImageView) {
            ((ImageView) view).setImageDrawable(null);
        }
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
