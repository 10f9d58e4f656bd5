// Stand-in for the unavailable library Android-PickerView (com.bigkoo.pickerview): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bigkoo.pickerview.listener;

import android.view.View;

import java.util.Date;

/** Receives the chosen time. */
public interface OnTimeSelectListener {
    void onTimeSelect(Date date, View v);
}
