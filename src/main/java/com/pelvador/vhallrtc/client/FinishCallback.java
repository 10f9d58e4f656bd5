package com.pelvador.vhallrtc.client;

import android.support.annotation.Nullable;

/**
 * Result of a signalling request. Code 200 is success; any other code comes with an error text.
 * Codes below 0 come from the client itself (see {@link SignalingChannel}).
 */
public interface FinishCallback {
    void onFinish(int code, @Nullable String error);
}
