package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: the receiving side of a remote track. */
public class RtpReceiver {
    private final MediaStreamTrack track;

    /**
     * Holds the track directly rather than a native receiver.
     */
    RtpReceiver(MediaStreamTrack track) {
        this.track = track;
    }

    public MediaStreamTrack track() {
        return track;
    }
}
