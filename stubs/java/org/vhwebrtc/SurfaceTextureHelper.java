// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// There is no texture: the helper only remembers its name, context and whether it was disposed.
package org.vhwebrtc;

public class SurfaceTextureHelper {

    private final String mThreadName;
    private final EglBase.Context mSharedContext;
    private volatile boolean mDisposed = false;

    private SurfaceTextureHelper(String threadName, EglBase.Context sharedContext) {
        mThreadName = threadName;
        mSharedContext = sharedContext;
    }

    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper(threadName, sharedContext);
    }

    public void dispose() {
        mDisposed = true;
    }
}
