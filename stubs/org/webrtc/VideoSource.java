package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a video source fed by a capturer. */
public class VideoSource {
    private final CapturerObserver capturerObserver = new CapturerObserver() {
    };

    /**
     * The returned observer drops everything, whereas org.webrtc's observer feeds frames to the
     * native source.
     */
    public CapturerObserver getCapturerObserver() {
        return capturerObserver;
    }

    public void dispose() {
    }
}
