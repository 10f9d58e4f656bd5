/*
 * Checks that the launcher opens the login screen with its account and SMS tabs, in that order,
 * and the go button disabled.
 */
package com.pelvador.zhike.module.login;

import android.app.Activity;
import android.support.design.widget.TabLayout;

import com.pelvador.zhike.AppTest;
import com.pelvador.zhike.R;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class LoginScreenTest extends AppTest {

    @Test
    public void launcherShowsLoginWithTwoTabsAndGoDisabled() throws Exception {
        Activity activity = launch();
        assertTrue(activity instanceof LoginActivity);
        TabLayout tabs = activity.findViewById(R.id.tab_title);
        assertEquals(2, tabs.getTabCount());
        assertEquals(activity.getString(R.string.login_title_account), tabs.getTabAt(0).getText().toString());
        assertEquals(activity.getString(R.string.login_title_short_message), tabs.getTabAt(1).getText().toString());
        // Go stays disabled before any input.
        assertFalse(activity.findViewById(R.id.iv_go).isEnabled());
    }
}
