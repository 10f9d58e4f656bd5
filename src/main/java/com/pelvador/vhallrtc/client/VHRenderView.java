package com.pelvador.vhallrtc.client;

import android.content.Context;
import android.util.AttributeSet;

import org.vhwebrtc.SurfaceViewRenderer;

/**
 * The view a stream's video is shown in. {@link Stream#addRenderView} attaches it to the stream's
 * video tracks and sets {@link #stream}; {@link Stream#removeRenderView} clears both.
 */
public class VHRenderView extends SurfaceViewRenderer {

    /**
     * The stream this view shows, or null. Written by Stream.
     */
    public Stream stream;

    public VHRenderView(Context context) {
        super(context);
    }

    public VHRenderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Detaches the view from its stream, if any, then releases the renderer.
     */
    @Override
    public void release() {
        Stream current = stream;
        if (current != null) {
            current.removeRenderView(this);
        }
        super.release();
    }
}
