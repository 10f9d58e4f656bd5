// Stand-in for the unavailable library Android-PickerView (com.bigkoo.pickerview): only the
// members this app calls. Written from the app's call sites, not from the library.
package com.bigkoo.pickerview.listener;

import android.view.View;

/** Called once with the inflated custom layout, so the app can wire its own buttons. */
public interface CustomListener {
    void customLayout(View v);
}
