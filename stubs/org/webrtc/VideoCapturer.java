package org.webrtc;

import android.content.Context;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a capturer. */
public interface VideoCapturer {
    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver);
    void startCapture(int width, int height, int framerate);
    void stopCapture() throws InterruptedException;
    void dispose();
    boolean isScreencast();
}
