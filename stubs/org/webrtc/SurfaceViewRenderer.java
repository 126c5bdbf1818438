package org.webrtc;

import android.content.Context;
import android.view.SurfaceView;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a renderer view, which draws nothing here. */
public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * Sets up no EGL rendering, so nothing is ever drawn, unlike org.webrtc, whose view also needs
     * release().
     */
    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
    }
}
