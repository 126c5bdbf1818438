package org.webrtc;

import java.net.InetAddress;
import java.util.List;

/**
 * Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a peer connection that negotiates plainly but sends no packet. Its offer or answer holds one
 * media line per local track kind; a local description gathers one host candidate on loopback;
 * once both descriptions are set and a remote candidate is added, ICE and the connection connect;
 * remote media lines give remote tracks. Observer calls come on the calling thread.
 */
public class PeerConnection {
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_REMOTE_OFFER, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState newState);
        void onIceConnectionChange(IceConnectionState newState);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState newState);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel dataChannel);
        void onRenegotiationNeeded();

        default void onConnectionChange(PeerConnectionState newState) {
        }

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    public static class IceServer {
        /**
         * Ignores the URL, so the resulting server carries no address, unlike org.webrtc.
         */
        public static Builder builder(String url) {
            return new Builder();
        }

        public static class Builder {
            public IceServer createIceServer() {
                return new IceServer();
            }
        }
    }

    public static class RTCConfiguration {
        /**
         * Ignores the ICE servers; org.webrtc uses them for gathering.
         */
        public RTCConfiguration(List<IceServer> iceServers) {
        }
    }

    private final Observer observer;
    private final StringBuilder localMedia = new StringBuilder();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean gathered;
    private boolean remoteCandidate;
    private boolean connected;
    private boolean closed;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    /**
     * Returns nothing here, whereas org.webrtc returns an RtpSender. Every call adds another media
     * line, so adding two audio tracks gives two "m=audio" lines.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        localMedia.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 0\r\n");
        observer.onRenegotiationNeeded();
    }

    /**
     * Calls the observer synchronously on the calling thread, whereas org.webrtc reports on its
     * own signaling thread.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, "v=0\r\n" + localMedia));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("no remote offer");
        } else {
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, "v=0\r\n" + localMedia));
        }
    }

    /**
     * Accepts any description in any state and never calls onSetFailure. The loopback candidate is
     * gathered only on the first call, whereas org.webrtc gathers candidates from the configured
     * servers.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        localDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.STABLE);
        sdpObserver.onSetSuccess();
        if (!gathered) {
            gathered = true;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 " + InetAddress.getLoopbackAddress().getHostAddress() + " 9 typ host"));
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        }
        connectWhenReady();
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        remoteDescription = sdp;
        observer.onSignalingChange(sdp.type == SessionDescription.Type.OFFER ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.STABLE);
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                MediaStreamTrack track = MediaStreamTrack.VIDEO_TRACK_KIND.equals(kind) ? new VideoTrack() : new AudioTrack();
                observer.onAddTrack(new RtpReceiver(track), new MediaStream[0]);
            }
        }
        sdpObserver.onSetSuccess();
        connectWhenReady();
    }

    /**
     * Always accepts the candidate without parsing it, whereas org.webrtc can reject it.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        remoteCandidate = true;
        connectWhenReady();
        return true;
    }

    /**
     * Connects only once, only when both descriptions and a remote candidate are present, and
     * never after close. Connecting skips any failure or disconnected states, which these enums
     * lack and org.webrtc has.
     */
    private void connectWhenReady() {
        if (!connected && !closed && localDescription != null && remoteDescription != null && remoteCandidate) {
            connected = true;
            observer.onIceConnectionChange(IceConnectionState.CHECKING);
            observer.onConnectionChange(PeerConnectionState.CONNECTING);
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
            observer.onConnectionChange(PeerConnectionState.CONNECTED);
        }
    }

    public void close() {
        if (!closed) {
            closed = true;
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        }
    }

    /**
     * Only closes, whereas org.webrtc also frees the native connection.
     */
    public void dispose() {
        close();
    }
}
