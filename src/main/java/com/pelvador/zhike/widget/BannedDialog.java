package com.pelvador.zhike.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvador.zhike.R;
import com.pelvador.zhike.http.exception.CustomException;
import com.pelvador.zhike.module.broadcast.net.BroadcastNetWrapper;
import com.pelvador.zhike.module.broadcast.net.BroadcastRequestBean;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

/**
 * Shows whether everyone in the room is muted and lets the host switch it. A switch asks the
 * server (gag-all, cancel "N" to mute, "Y" to lift it); the shown state changes once the server
 * accepts, and goes back on failure. The room's GAG_ALL / DISABLE_GAG_ALL messages also reach it
 * through {@link #setBanned(boolean)}.
 */
public class BannedDialog extends Dialog {

    private final String activityId;
    private boolean isBanned;
    private Switch swBanned;
    private TextView tvState;
    private Disposable request;
    /**
     * Set while the switch is changed in code, so that the change is not sent to the server.
     */
    private boolean updating;

    public BannedDialog(Context context, boolean isBanned, String activityId) {
        super(context);
        this.isBanned = isBanned;
        this.activityId = activityId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_banned);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        swBanned = findViewById(R.id.sw_banned);
        tvState = findViewById(R.id.tv_banned_state);
        findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        swBanned.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!updating) {
                    requestBanned(isChecked);
                }
            }
        });
        showState();
    }

    /**
     * Updates the shown state, for example when the room reports that the mute was switched.
     */
    public void setBanned(boolean banned) {
        this.isBanned = banned;
        showState();
    }

    private void showState() {
        if (swBanned == null) {
            // Not created yet; onCreate shows the stored state.
            return;
        }
        updating = true;
        swBanned.setChecked(isBanned);
        updating = false;
        tvState.setText(isBanned ? R.string.widget_banned_state_on : R.string.widget_banned_state_off);
    }

    private void requestBanned(final boolean banned) {
        if (request != null && !request.isDisposed()) {
            request.dispose();
        }
        swBanned.setEnabled(false);
        request = BroadcastNetWrapper.bannedAll(new BroadcastRequestBean(activityId, banned))
                .subscribe(new Consumer<String>() {
                    @Override
                    public void accept(String s) throws Exception {
                        swBanned.setEnabled(true);
                        setBanned(banned);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        swBanned.setEnabled(true);
                        // Back to the state before the tap.
                        showState();
                        Toast.makeText(getContext(),
                                CustomException.handleException(throwable).getMessage(),
                                Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
