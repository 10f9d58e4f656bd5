// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// There is no EGL here: the "context" is a plain token shared between the renderer and the capturer.
package org.vhwebrtc;

public class EglBase {

    /**
     * Opaque rendering context handed to SurfaceTextureHelper and SurfaceViewRenderer.
     */
    public interface Context {
    }

    private final Context mContext = new Context() {
    };
    private boolean mReleased = false;

    public static EglBase create() {
        return new EglBase();
    }

    public Context getEglBaseContext() {
        return mContext;
    }

    public void release() {
        mReleased = true;
    }
}
