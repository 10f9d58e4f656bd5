package com.pelvador.zhike.module.login;

import android.content.Context;
import android.content.Intent;

import com.pelvador.zhike.R;

/**
 * Shows the usage help, a page of the app's server ("page/help"), in the same web screen as the
 * privacy protocol.
 */
public class HelpActivity extends WebActivity {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, HelpActivity.class));
    }

    @Override
    protected String pagePath() {
        return "page/help";
    }

    @Override
    protected String pageTitle() {
        return getString(R.string.web_help_title);
    }
}
