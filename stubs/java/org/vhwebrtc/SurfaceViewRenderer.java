// Stand-in for the unavailable customised WebRTC library (org.vhwebrtc): only the members this app calls.
// It draws nothing: it is a SurfaceView that counts the frames it is given and reports the first
// frame and size changes to its RendererEvents.
package org.vhwebrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {

    /**
     * How the video is fitted into the view.
     */
    public enum VHRenderViewScalingMode {
        /** Stretched to the view, ignoring the aspect ratio. */
        kVHRenderViewScalingModeNone,
        /** Whole frame shown, letterboxed. */
        kVHRenderViewScalingModeAspectFit,
        /** View filled, frame cropped. */
        kVHRenderViewScalingModeAspectFill
    }

    private final Object mLock = new Object();
    private RendererCommon.RendererEvents mRendererEvents;
    private boolean mInitialized = false;
    private boolean mFirstFrameRendered = false;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    private int mFrameRotation = 0;
    private long mFramesRendered = 0;
    private VHRenderViewScalingMode mScalingMode = VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFit;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        synchronized (mLock) {
            mRendererEvents = rendererEvents;
            mInitialized = true;
            mFirstFrameRendered = false;
            mFrameWidth = 0;
            mFrameHeight = 0;
            mFrameRotation = 0;
        }
    }

    public void release() {
        synchronized (mLock) {
            mInitialized = false;
            mRendererEvents = null;
        }
    }

    public void clearImage() {
        synchronized (mLock) {
            mFirstFrameRendered = false;
        }
    }

    public void setScalingMode(VHRenderViewScalingMode scalingMode) {
        synchronized (mLock) {
            mScalingMode = scalingMode;
        }
    }

    @Override
    public void onFrame(VideoFrame frame) {
        RendererCommon.RendererEvents events;
        boolean first;
        boolean sizeChanged;
        int width = frame.getRotatedWidth();
        int height = frame.getRotatedHeight();
        synchronized (mLock) {
            if (!mInitialized) {
                return;
            }
            events = mRendererEvents;
            first = !mFirstFrameRendered;
            mFirstFrameRendered = true;
            sizeChanged = width != mFrameWidth || height != mFrameHeight || frame.getRotation() != mFrameRotation;
            mFrameWidth = width;
            mFrameHeight = height;
            mFrameRotation = frame.getRotation();
            mFramesRendered++;
        }
        if (events != null) {
            if (first) {
                events.onFirstFrameRendered();
            }
            if (sizeChanged) {
                events.onFrameResolutionChanged(frame.getBuffer().getWidth(), frame.getBuffer().getHeight(), frame.getRotation());
            }
        }
    }
}
