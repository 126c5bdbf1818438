package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: the texture a camera captures into. */
public class SurfaceTextureHelper {
    /**
     * Starts no thread and makes no texture, unlike org.webrtc.
     */
    public static SurfaceTextureHelper create(String threadName, EglBase.Context sharedContext) {
        return new SurfaceTextureHelper();
    }

    public void dispose() {
    }
}
