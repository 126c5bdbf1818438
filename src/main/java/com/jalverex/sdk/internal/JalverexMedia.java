/*
 * Records which audio and video kinds each side sends, fixed at construction, along with a mutable
 * state string. Each setState reports the media to JalverexWebRTCManager2. Entering transiting
 * also asks the manager to add one local track for each enabled local kind.
 */
package com.jalverex.sdk.internal;

/**
 * The media of a call with a contact: the kinds each side sends, and the local media state
 * ("idle", "offering", "offered", "transiting") that drives the WebRTC manager.
 */
public class JalverexMedia {
    /**
     * Starts at idle. setState is the path that also notifies the manager; writing this field
     * directly skips that notification.
     */
    public String currentState = "idle";
    private final boolean localAudio;
    private final boolean localVideo;
    private final boolean remoteAudio;
    private final boolean remoteVideo;

    public JalverexMedia(boolean localAudio, boolean localVideo, boolean remoteAudio, boolean remoteVideo) {
        this.localAudio = localAudio;
        this.localVideo = localVideo;
        this.remoteAudio = remoteAudio;
        this.remoteVideo = remoteVideo;
    }

    /**
     * While transiting, the local kinds are handed to the connection.
     */
    public void setState(String state) {
        currentState = state;
        // The manager is told first, so it already sees the transiting state when the add-track
        // events arrive.
        JalverexWebRTCManager2.manager().onMediaStateChange(this);
        // Case is ignored, so "Transiting" also adds tracks, while the stored string keeps the
        // caller's case.
        if ("transiting".equalsIgnoreCase(state)) {
            addLocalTracks();
        }
    }

    /**
     * Package-private so that JalverexWebRTC2.transit can replay these events. Audio is always
     * requested before video.
     */
    void addLocalTracks() {
        if (localAudio) {
            JalverexWebRTCManager2.manager().process(JalverexWebRTCManager2.kLocal_AddTrack, JalverexWebRTCManager2.kTrackKindAudio);
        }
        if (localVideo) {
            JalverexWebRTCManager2.manager().process(JalverexWebRTCManager2.kLocal_AddTrack, JalverexWebRTCManager2.kTrackKindVideo);
        }
    }

    public boolean isLocalAudioEnabled() {
        return localAudio;
    }

    public boolean isLocalVideoEnabled() {
        return localVideo;
    }

    public boolean isRemoteAudioEnabled() {
        return remoteAudio;
    }

    public boolean isRemoteVideoEnabled() {
        return remoteVideo;
    }
}
