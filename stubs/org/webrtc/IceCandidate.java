package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: an ICE candidate. */
public class IceCandidate {
    /**
     * Unlike org.webrtc's IceCandidate, this has no serverUrl field.
     */
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }
}
