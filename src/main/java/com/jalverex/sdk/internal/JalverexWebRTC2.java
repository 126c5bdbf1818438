/*
 * Wraps one org.webrtc PeerConnection for a single session, together with its factory, the local
 * audio and camera tracks, and the video views. init() builds everything from a servers object.
 * The manager then drives it: handleLocalTrack adds tracks, sendOffer and
 * processRemoteSessionDescription run the offer and answer, processRemoteCandidate adds ICE
 * candidates, and stop() tears everything down. Observer and SDP callbacks arrive on WebRTC
 * threads and are reposted to the main handler, where they are dropped once stopped is set, so a
 * disposed connection sends no events to JalverexWebRTCManager2. clone() replaces a connection
 * with a fresh one that keeps the views, the camera facing and the mute.
 */
package com.jalverex.sdk.internal;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera2Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DataChannel;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.MediaStreamTrack;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpReceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

/**
 * One WebRTC connection of a session, on the Android org.webrtc API. Its events reach the
 * manager on the main handler through process(...), unless it is stopping or has been replaced.
 */
public class JalverexWebRTC2 {
    /**
     * Created once and never released by this class, so every connection, capturer and view shares
     * one EGL context.
     */
    private static EglBase sEglBase;

    /**
     * Set by init and cleared by stop.
     */
    boolean isActive = false;
    /**
     * Set once both the offer and the answer are applied; this class never clears it.
     */
    boolean hasNegotiated = false;

    /**
     * Taken from the manager when the object is constructed, so the manager must exist before any
     * connection is made.
     */
    private final Handler mainHandler = JalverexWebRTCManager2.manager().getMainHandler();
    // the four current states, in lower case, as each local state event carries them
    private final HashMap<String, String> states = new HashMap<>();
    /**
     * Kept so that clone() can rebuild with the same servers and session id.
     */
    private JSONObject initialConfiguration;
    private String sessionId;
    /**
     * Checked on the main thread by onMain. Once true, queued observer events and SDP
     * continuations are dropped.
     */
    private boolean stopped = false;

    private PeerConnectionFactory factory;
    private PeerConnection peerConnection;
    private AudioSource audioSource;
    private AudioTrack localAudioTrack;
    private VideoSource videoSource;
    private VideoTrack localVideoTrack;
    private SurfaceTextureHelper surfaceTextureHelper;
    private CameraVideoCapturer capturer;
    /**
     * The wanted facing. startCamera overwrites it with the facing of the camera it actually
     * picked.
     */
    private boolean frontCamera = true;
    /**
     * Kept apart from the track, so a track created later, or by a clone, starts with the right
     * mute.
     */
    private boolean localAudioMuted = false;
    private AudioTrack remoteAudioTrack;
    private VideoTrack remoteVideoTrack;
    private JalverexVideoView localView;
    private JalverexVideoView remoteView;

    /**
     * The EGL context shared by capture, codecs and every video view.
     */
    static EglBase eglBase() {
        if (sEglBase == null) {
            sEglBase = EglBase.create();
        }
        return sEglBase;
    }

    /**
     * These handlers run on a WebRTC thread, not the main thread. Each one hands its event to the
     * main thread through report or forward.
     */
    private final PeerConnection.Observer observer = new PeerConnection.Observer() {
        @Override
        public void onSignalingChange(PeerConnection.SignalingState newState) {
            report(JalverexWebRTCManager2.kLocal_SignallingState, JalverexWebRTCManager2.SIGNALLING_STATE, newState);
        }

        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            report(JalverexWebRTCManager2.kLocal_IceConnectionState, JalverexWebRTCManager2.ICE_STATE, newState);
        }

        @Override
        public void onIceConnectionReceivingChange(boolean receiving) {
        }

        @Override
        public void onIceGatheringChange(PeerConnection.IceGatheringState newState) {
            report(JalverexWebRTCManager2.kLocal_IceGatheringState, JalverexWebRTCManager2.ICE_GATHERING_STATE, newState);
        }

        @Override
        public void onConnectionChange(PeerConnection.PeerConnectionState newState) {
            report(JalverexWebRTCManager2.kLocal_ConnectionState, JalverexWebRTCManager2.CONNECTION_STATE, newState);
        }

        @Override
        public void onIceCandidate(IceCandidate candidate) {
            // Flattens the candidate into the sdpMid, sdpMLineIndex and candidate fields that
            // processRemoteCandidate reads back.
            JSONObject json = new JSONObject();
            JalverexUtils.putJSONString(json, "sdpMid", candidate.sdpMid);
            JalverexUtils.putObjectToJSON(json, "sdpMLineIndex", candidate.sdpMLineIndex);
            JalverexUtils.putJSONString(json, "candidate", candidate.sdp);
            forward(JalverexWebRTCManager2.kLocal_Ice, json);
        }

        @Override
        public void onIceCandidatesRemoved(IceCandidate[] candidates) {
        }

        @Override
        public void onAddStream(MediaStream stream) {
        }

        @Override
        public void onRemoveStream(MediaStream stream) {
        }

        @Override
        public void onDataChannel(DataChannel dataChannel) {
        }

        @Override
        public void onRenegotiationNeeded() {
            // Sent with a null argument; the event itself is the signal.
            forward(JalverexWebRTCManager2.kLocal_NegotiationNeeded, null);
        }

        @Override
        public void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
            // Only the receiver's track is passed on; the streams are not used.
            forward(JalverexWebRTCManager2.kRemote_Track, receiver.track());
        }
    };

    /**
     * Logs failures; the subclasses handle the successes they wait for.
     */
    private abstract class SdpAdapter implements SdpObserver {
        /**
         * Empty defaults, so each anonymous subclass overrides only the success it waits for.
         */
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            JalverexLog.VDRTCLog("create sdp failed: " + error);
        }

        @Override
        public void onSetFailure(String error) {
            JalverexLog.VDRTCLog("set sdp failed: " + error);
        }
    }

    /**
     * The servers hold the session id and the ICE server URLs.
     */
    void init(JSONObject servers, Runnable done) {
        initialConfiguration = servers;
        sessionId = JalverexUtils.getJSONString(servers, "id");
        // Seeded with each PeerConnection state's starting value, so even the first report carries
        // all four keys and not only the one that changed.
        states.put(JalverexWebRTCManager2.SIGNALLING_STATE, "stable");
        states.put(JalverexWebRTCManager2.ICE_STATE, "new");
        states.put(JalverexWebRTCManager2.ICE_GATHERING_STATE, "new");
        states.put(JalverexWebRTCManager2.CONNECTION_STATE, "new");

        // Needs the app to have set the current activity. Only its application context reaches the
        // factory.
        Context context = Jalverex.manager().getCurrentActivity().getApplicationContext();
        // Runs on every init, clones included, because initialize must come before a factory is
        // built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(new DefaultVideoEncoderFactory(eglBase().getEglBaseContext(), true, true))
                .setVideoDecoderFactory(new DefaultVideoDecoderFactory(eglBase().getEglBaseContext()))
                .createPeerConnectionFactory();

        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        // Each array entry is a single URL string, built here without credentials. A missing array
        // leaves the list empty.
        JSONArray urls = servers.optJSONArray("iceServers");
        for (int i = 0; urls != null && i < urls.length(); i++) {
            iceServers.add(PeerConnection.IceServer.builder(urls.optString(i)).createIceServer());
        }
        peerConnection = factory.createPeerConnection(new PeerConnection.RTCConfiguration(iceServers), observer);
        isActive = true;
        // done is posted rather than run inline, so it runs on the main thread after init has
        // returned.
        post(done);
    }

    JSONObject getInitialConfiguration() {
        return initialConfiguration;
    }

    String getSessionId() {
        return sessionId;
    }

    /**
     * Unlike onMain, this ignores stopped, so a caller's completion still arrives after stop().
     */
    private void post(Runnable done) {
        if (done != null) {
            mainHandler.post(done);
        }
    }

    /**
     * Gate on the main thread: a task queued before stop() that runs after it is skipped.
     */
    private void onMain(final Runnable task) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!stopped) {
                    task.run();
                }
            }
        });
    }

    private void forward(final String message, final Object argument) {
        onMain(new Runnable() {
            @Override
            public void run() {
                JalverexWebRTCManager2.manager().process(message, argument);
            }
        });
    }

    private void report(final String message, final String key, final Enum<?> state) {
        onMain(new Runnable() {
            @Override
            public void run() {
                // For example, IceConnectionState.CHECKING becomes "checking" and
                // SignalingState.HAVE_LOCAL_OFFER becomes "have-local-offer", which matches the
                // spelling of the seeded values.
                states.put(key, state.name().toLowerCase(Locale.US).replace('_', '-'));
                // Sends a copy, so later reports never change a map the manager already holds.
                JalverexWebRTCManager2.manager().process(message, new HashMap<>(states));
            }
        });
    }

    /**
     * Makes the local track of that kind, once, and adds it to the connection.
     */
    void handleLocalTrack(String kind) {
        // An existing track of that kind, or any other kind string, does nothing, so a repeated
        // transit adds no duplicate tracks.
        if (JalverexWebRTCManager2.kTrackKindAudio.equals(kind) && localAudioTrack == null) {
            audioSource = factory.createAudioSource(new MediaConstraints());
            // Track ids include the session id, and both kinds join one stream named after it.
            localAudioTrack = factory.createAudioTrack("audio-" + sessionId, audioSource);
            // Applies a mute that was set before this track existed.
            localAudioTrack.setEnabled(!localAudioMuted);
            peerConnection.addTrack(localAudioTrack, Collections.singletonList(sessionId));
        } else if (JalverexWebRTCManager2.kTrackKindVideo.equals(kind) && localVideoTrack == null) {
            // false marks a camera source, not a screencast.
            videoSource = factory.createVideoSource(false);
            surfaceTextureHelper = SurfaceTextureHelper.create("JalverexCapture", eglBase().getEglBaseContext());
            // The camera starts before the track exists; it feeds videoSource through the capturer
            // observer.
            startCamera(Jalverex.manager().getCurrentActivity());
            localVideoTrack = factory.createVideoTrack("video-" + sessionId, videoSource);
            peerConnection.addTrack(localVideoTrack, Collections.singletonList(sessionId));
            // A view set before this track existed gets it now.
            if (localView != null) {
                localView.show(localVideoTrack);
            }
        }
    }

    /**
     * Captures from the front or back camera, as frontCamera says, or from any camera there is.
     */
    private void startCamera(Context context) {
        Camera2Enumerator enumerator = new Camera2Enumerator(context);
        String camera = null;
        // The first camera is kept as a fallback, then the last one whose facing matches wins.
        // With names 0 (back) and 1 (front) and frontCamera true, 0 is taken first and then 1
        // replaces it. With frontCamera false, 0 stays.
        for (String name : enumerator.getDeviceNames()) {
            if (camera == null || enumerator.isFrontFacing(name) == frontCamera) {
                camera = name;
            }
        }
        // Records the facing actually chosen, which differs from the wish when no camera has the
        // wanted facing.
        frontCamera = enumerator.isFrontFacing(camera);
        capturer = enumerator.createCapturer(camera, null);
        capturer.initialize(surfaceTextureHelper, context.getApplicationContext(), videoSource.getCapturerObserver());
        // Asks for 1280x720 at 30 fps; the Camera2 capturer uses the closest format the device
        // supports.
        capturer.startCapture(1280, 720, 30);
    }

    /**
     * Disposes only the capturer. videoSource and the track stay, so onResume can restart capture
     * into the same source.
     */
    private void stopCamera() {
        if (capturer != null) {
            try {
                capturer.stopCapture();
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the capturer is still disposed below.
                Thread.currentThread().interrupt();
            }
            capturer.dispose();
            capturer = null;
        }
    }

    /**
     * The offer reaches the remote side through setLocalAndSend, and its answer comes back through
     * processRemoteSessionDescription.
     */
    void sendOffer() {
        peerConnection.createOffer(new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription offer) {
                setLocalAndSend(offer);
            }
        }, new MediaConstraints());
    }

    /**
     * Sends the description once it is set locally; setting an answer ends the negotiation.
     */
    private void setLocalAndSend(final SessionDescription sdp) {
        // The description is sent only after setLocalDescription succeeds, so the remote side
        // never gets one this side failed to apply.
        peerConnection.setLocalDescription(new SdpAdapter() {
            @Override
            public void onSetSuccess() {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject json = new JSONObject();
                        // canonicalForm gives the lower-case type, such as "offer" or "answer",
                        // which processRemoteSessionDescription parses back with
                        // fromCanonicalForm.
                        JalverexUtils.putJSONString(json, "type", sdp.type.canonicalForm());
                        JalverexUtils.putJSONString(json, "sdp", sdp.description);
                        JalverexWebRTCManager2.manager()._sendToRemote("sdp", "sdp", json);
                        // On the answering side, sending the answer ends the offer and answer
                        // exchange. The offering side reaches negotiated() when the answer is set
                        // as remote.
                        if (sdp.type == SessionDescription.Type.ANSWER) {
                            negotiated();
                        }
                    }
                });
            }
        }, sdp);
    }

    /**
     * The request's payload holds the SDP under "sdp". An offer is answered; an answer ends the
     * negotiation.
     */
    void processRemoteSessionDescription(JalverexProtocolRequest request) {
        // The payload must be a JSONObject whose sdp object holds the type and sdp strings that
        // setLocalAndSend sends.
        JSONObject json = ((JSONObject) request.payload).optJSONObject("sdp");
        final SessionDescription sdp = new SessionDescription(SessionDescription.Type.fromCanonicalForm(json.optString("type")), json.optString("sdp"));
        peerConnection.setRemoteDescription(new SdpAdapter() {
            @Override
            public void onSetSuccess() {
                onMain(new Runnable() {
                    @Override
                    public void run() {
                        // An offer gets an answer created and sent through setLocalAndSend; any
                        // other type, such as an answer, completes the negotiation.
                        if (sdp.type == SessionDescription.Type.OFFER) {
                            peerConnection.createAnswer(new SdpAdapter() {
                                @Override
                                public void onCreateSuccess(SessionDescription answer) {
                                    setLocalAndSend(answer);
                                }
                            }, new MediaConstraints());
                        } else {
                            negotiated();
                        }
                    }
                });
            }
        }, sdp);
    }

    /**
     * Offer and answer are both set: the manager negotiates until the connection is up.
     */
    private void negotiated() {
        // Both callers run inside onMain, so this state change always happens on the main thread
        // and never after stop.
        hasNegotiated = true;
        JalverexWebRTCManager2.manager().setState(JalverexWebRTCSessionState.NEGOTIATING);
    }

    void processRemoteCandidate(JSONObject payload) {
        JSONObject candidate = payload.optJSONObject("candidate");
        // Reads the same three fields that onIceCandidate writes; optInt gives 0 when the index is
        // missing.
        peerConnection.addIceCandidate(new IceCandidate(candidate.optString("sdpMid"), candidate.optInt("sdpMLineIndex"), candidate.optString("candidate")));
    }

    void handleRemoteTrack(MediaStreamTrack track) {
        // A later remote video track replaces the field and the view. Audio tracks are only
        // recorded, since they need no view here.
        if (track instanceof VideoTrack) {
            remoteVideoTrack = (VideoTrack) track;
            if (remoteView != null) {
                remoteView.show(remoteVideoTrack);
            }
        } else if (track instanceof AudioTrack) {
            remoteAudioTrack = (AudioTrack) track;
        }
    }

    /**
     * Transits the media again on this connection: the transit, the media's local kinds, then its
     * end, as media "idle" ends it in the ordinary flows.
     */
    void transit(JalverexMedia media, boolean isAnswer, Runnable done) {
        JalverexWebRTCManager2 manager = JalverexWebRTCManager2.manager();
        // Replays the events the manager gets when media moves to transiting and back to idle,
        // without touching the media's own state string. Unlike init, done runs synchronously.
        manager.process(JalverexWebRTCManager2.kLocal_Transit, isAnswer);
        media.addLocalTracks();
        manager.process(JalverexWebRTCManager2.kLocal_MediaState, "idle");
        if (done != null) {
            done.run();
        }
    }

    /**
     * Stops this connection and makes a new one with the same configuration and session id,
     * keeping the views, the camera and the mute; with withTracks, also the local track kinds.
     */
    void clone(final boolean withTracks, final JalverexWebRTCMakerCallback makerCallback) {
        // Collected from the existing tracks before stop(), because the copy must recreate them
        // under its own factory.
        final ArrayList<String> kinds = new ArrayList<>();
        if (localAudioTrack != null) {
            kinds.add(JalverexWebRTCManager2.kTrackKindAudio);
        }
        if (localVideoTrack != null) {
            kinds.add(JalverexWebRTCManager2.kTrackKindVideo);
        }
        // The old connection and factory are disposed before the new factory is built, so the two
        // never run at the same time.
        stop(new Runnable() {
            @Override
            public void run() {
                // The new instance starts with stopped false, so its events flow while this one's
                // are dropped.
                final JalverexWebRTC2 copy = new JalverexWebRTC2();
                copy.localView = localView;
                copy.remoteView = remoteView;
                // Carries the facing last picked or switched to, so the new capture uses the same
                // camera.
                copy.frontCamera = frontCamera;
                copy.localAudioMuted = localAudioMuted;
                copy.init(initialConfiguration, new Runnable() {
                    @Override
                    public void run() {
                        // Without withTracks the copy has no local tracks until the manager adds
                        // them again.
                        if (withTracks) {
                            for (String kind : kinds) {
                                copy.handleLocalTrack(kind);
                            }
                        }
                        // The callback gets the copy on the main thread, after init and any track
                        // re-creation.
                        makerCallback.onWebRTCCreated(copy);
                    }
                });
            }
        });
    }

    void stop(Runnable done) {
        // Set first, so any event already queued for the main thread is dropped.
        stopped = true;
        isActive = false;
        // Views are detached from their tracks before the tracks' sources are disposed.
        if (localView != null) {
            localView.show(null);
        }
        if (remoteView != null) {
            remoteView.show(null);
        }
        stopCamera();
        if (peerConnection != null) {
            peerConnection.dispose();
        }
        if (audioSource != null) {
            audioSource.dispose();
        }
        if (videoSource != null) {
            videoSource.dispose();
        }
        if (surfaceTextureHelper != null) {
            surfaceTextureHelper.dispose();
        }
        // The factory goes last, after the connection, sources and helper made with it.
        if (factory != null) {
            factory.dispose();
        }
        // Posted even though stopped is set, since post ignores that flag.
        post(done);
    }

    /**
     * Frees the camera while the app is paused; the video source and track stay.
     */
    void onPause() {
        stopCamera();
    }

    void onResume(Activity activity) {
        // Restarts capture only if a video track was set up and the camera is not already running.
        if (videoSource != null && capturer == null) {
            startCamera(activity);
        }
    }

    void switchCamera(final Runnable done) {
        // With no running camera there is nothing to switch, but done still runs on the main
        // thread.
        if (capturer == null) {
            post(done);
            return;
        }
        capturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
            @Override
            public void onCameraSwitchDone(final boolean isFrontCamera) {
                // The switch handler runs off the main thread, so the new facing is stored on the
                // main thread before done runs.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        frontCamera = isFrontCamera;
                        if (done != null) {
                            done.run();
                        }
                    }
                });
            }

            @Override
            public void onCameraSwitchError(String errorDescription) {
                JalverexLog.VDRTCLog("switchCamera: " + errorDescription);
                // On error frontCamera is unchanged and done still runs on the main thread.
                post(done);
            }
        });
    }

    boolean isUsingFrontCamera() {
        // Both this and isUsingBackCamera are false while the camera is paused or was never
        // started.
        return capturer != null && frontCamera;
    }

    boolean isUsingBackCamera() {
        return capturer != null && !frontCamera;
    }

    void setLocalCanvas(JalverexVideoView view) {
        localView = view;
        // The view shows the current track, or nothing when no track exists yet; a null view only
        // clears the field.
        if (view != null) {
            view.show(localVideoTrack);
        }
    }

    void setRemoteCanvas(JalverexVideoView view) {
        remoteView = view;
        if (view != null) {
            view.show(remoteVideoTrack);
        }
    }

    /**
     * These four report whether a track exists, not whether it is muted or its camera is running.
     */
    boolean isLocalVideoEnabled() {
        return localVideoTrack != null;
    }

    boolean isLocalAudioEnabled() {
        return localAudioTrack != null;
    }

    boolean isRemoteVideoEnabled() {
        return remoteVideoTrack != null;
    }

    boolean isRemoteAudioEnabled() {
        return remoteAudioTrack != null;
    }

    boolean isLocalAudioMuted() {
        return localAudioMuted;
    }

    void setLocalAudioMuted(boolean muted) {
        // Stored even without a track, so handleLocalTrack applies it later. A disabled audio
        // track stays on the connection and sends silence.
        localAudioMuted = muted;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!muted);
        }
    }
}
