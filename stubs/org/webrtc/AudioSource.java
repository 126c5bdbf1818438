package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: the microphone source. */
public class AudioSource {
    /**
     * Frees nothing, unlike org.webrtc, which releases the native source.
     */
    public void dispose() {
    }
}
