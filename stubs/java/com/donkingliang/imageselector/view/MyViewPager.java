// Stand-in for the unavailable library ImageSelector (com.donkingliang.imageselector): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.donkingliang.imageselector.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The image preview pager (inflated from XML). A plain ViewPager.
 */
public class MyViewPager extends ViewPager {

    public MyViewPager(Context context) {
        super(context);
    }

    public MyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
