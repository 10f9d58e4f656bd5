/*
 * Stand-in for the unavailable SDK RTMP pusher (com.pelvador.lss.push): only the members this app
 * calls. No stream is sent; it keeps the pusher's state and reports every change to its listener
 * on the main thread, as a device would after connecting or stopping.
 */
package com.pelvador.lss.push;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.player.Constants;
import com.pelvador.player.VHPlayerListener;
import com.pelvador.push.VHAudioCapture;
import com.pelvador.push.VHLivePushConfig;
import com.pelvador.push.VHVideoCaptureView;

public class VHLivePusher {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final VHVideoCaptureView captureView;
    private final VHAudioCapture audioCapture;
    private final VHLivePushConfig config;

    private VHPlayerListener listener;
    private Constants.State state = Constants.State.IDLE;
    private String liveRoom;
    private String accessToken;

    public VHLivePusher(VHVideoCaptureView captureView, VHAudioCapture audioCapture, VHLivePushConfig config) {
        this.captureView = captureView;
        this.audioCapture = audioCapture;
        this.config = config;
    }

    public void setListener(VHPlayerListener listener) {
        this.listener = listener;
    }

    /**
     * Starts pushing to the room. Without a room or a token nothing starts and the listener gets
     * onError(ERROR_PUSH, ERROR_PARAM, ...).
     */
    public void start(String liveRoom, String accessToken) {
        if (TextUtils.isEmpty(liveRoom) || TextUtils.isEmpty(accessToken)) {
            notifyError(Constants.ErrorCode.ERROR_PUSH, Constants.ErrorCode.ERROR_PARAM, "live room or access token is empty");
            return;
        }
        this.liveRoom = liveRoom;
        this.accessToken = accessToken;
        setState(Constants.State.START);
    }

    /**
     * Pauses a running push; otherwise does nothing.
     */
    public void pause() {
        if (state == Constants.State.START) {
            setState(Constants.State.PAUSE);
        }
    }

    /**
     * Pushes again to the room of the last start, when resumeAble(); otherwise does nothing.
     */
    public void resume() {
        if (resumeAble()) {
            setState(Constants.State.START);
        }
    }

    /**
     * True when a push was started and is now paused or stopped.
     */
    public boolean resumeAble() {
        return !TextUtils.isEmpty(liveRoom) && !TextUtils.isEmpty(accessToken)
                && (state == Constants.State.PAUSE || state == Constants.State.STOP);
    }

    public Constants.State getState() {
        return state;
    }

    public void stop() {
        if (state != Constants.State.IDLE && state != Constants.State.STOP) {
            setState(Constants.State.STOP);
        }
    }

    /**
     * Back to IDLE with no room. The listener is dropped and not told, since the screen that owns
     * it is going away.
     */
    public void release() {
        listener = null;
        liveRoom = null;
        accessToken = null;
        state = Constants.State.IDLE;
    }

    private void setState(final Constants.State newState) {
        state = newState;
        final VHPlayerListener target = listener;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is told after release or a change of listener.
                if (listener == target) {
                    target.onStateChanged(newState);
                }
            }
        });
    }

    private void notifyError(final int type, final int code, final String msg) {
        final VHPlayerListener target = listener;
        if (target == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == target) {
                    target.onError(type, code, msg);
                }
            }
        });
    }
}
