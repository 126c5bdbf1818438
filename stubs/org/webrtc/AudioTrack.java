package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: an audio track. */
public class AudioTrack extends MediaStreamTrack {
    /**
     * No native track backs it, unlike org.webrtc, whose constructor takes one.
     */
    AudioTrack() {
        super(AUDIO_TRACK_KIND);
    }
}
