/*
 * Stand-in for WebRTC's SurfaceViewRenderer (a native media engine can't be had here): a SurfaceView
 * (also inflated from XML) that keeps its settings and remembers the stream it shows; no frames are
 * drawn.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView {
    private EglBase.Context eglContext;
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;
    private boolean mirror;
    private MediaStream stream;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents events) {
        if (eglContext != null) {
            throw new IllegalStateException("Already initialized");
        }
        eglContext = sharedContext;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    /** Shows the stream (null: none); the renderer must have been initialised. */
    public void setStream(MediaStream stream) {
        if (stream != null && eglContext == null) {
            throw new IllegalStateException("Renderer not initialized");
        }
        this.stream = stream;
    }

    public MediaStream getStream() {
        return stream;
    }

    public void release() {
        eglContext = null;
        stream = null;
    }
}
