package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: the callbacks of creating and setting a session description. */
public interface SdpObserver {
    void onCreateSuccess(SessionDescription sdp);
    void onSetSuccess();
    void onCreateFailure(String error);
    void onSetFailure(String error);
}
