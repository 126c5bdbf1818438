package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a track of a kind, which carries no media here. */
public class MediaStreamTrack {
    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String kind;

    MediaStreamTrack(String kind) {
        this.kind = kind;
    }

    public String kind() {
        return kind;
    }

    /**
     * Changes nothing and always reports success, whereas org.webrtc enables or disables the
     * native track and returns its result.
     */
    public boolean setEnabled(boolean enable) {
        return true;
    }
}
