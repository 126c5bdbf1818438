/*
 * A FrameLayout wrapping one SurfaceViewRenderer, initialised on the shared EGL context. show()
 * moves that renderer from the old track to the new one, so at most one track draws into it.
 */
package com.jalverex.sdk.internal;

import android.content.Context;
import android.widget.FrameLayout;

import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * The SDK's video view: renders one video track at a time.
 */
public class JalverexVideoView extends FrameLayout {
    private final SurfaceViewRenderer renderer;
    VideoTrack track;

    public JalverexVideoView(Context context) {
        super(context);
        renderer = new SurfaceViewRenderer(context);
        renderer.init(JalverexWebRTC2.eglBase().getEglBaseContext(), null);
        addView(renderer);
    }

    /**
     * Shows the given track instead of the current one; null shows none.
     */
    void show(VideoTrack videoTrack) {
        // Detaching first stops the old track from still drawing into this renderer once another
        // is shown.
        if (track != null) {
            track.removeSink(renderer);
        }
        track = videoTrack;
        if (track != null) {
            track.addSink(renderer);
        }
    }
}
