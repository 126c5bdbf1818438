/*
 * Keeps one WebRTC connection object per process and steps it through a call with a string-driven
 * state machine. Public entry points such as getWebRTC, stop and the camera and audio helpers act
 * on currentRTC directly, while connection events and remote protocol messages are turned into
 * named messages by process and dispatched to the handlers the current state registered. Creation
 * is posted to the main looper and either fetches a token and signals the contact first or builds
 * the connection straight from a given configuration; kLocal_WebRTC_Created then moves the machine
 * to READY. From READY, media-state messages lead through offering or offered, transiting and SDP
 * states, and in NEGOTIATING connection-state maps decide between ESTABLISHED and FAILED. Local
 * state changes and ICE candidates go to the contact as small JSON payloads tagged with the
 * connection's session ID, and onProtocolEvent acts only on incoming payloads carrying that same
 * ID.
 */
package com.jalverex.sdk.internal;

import android.os.Handler;
import android.os.Looper;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;
import com.jalverex.sdk.othersource.fsmachine.FSMachine;
import com.jalverex.sdk.othersource.fsmachine.On;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;
import org.webrtc.MediaStreamTrack;

/**
 * A singleton that owns at most one JalverexWebRTC2 at a time. It drives that connection through a
 * state machine whose states are JalverexWebRTCSessionState values and whose inputs are the string
 * messages passed to process.
 */
public class JalverexWebRTCManager2 {
    /**
     * Created on the first call to manager(), which also runs init; the constructor alone builds
     * no state machine, so an instance made with new has fsm null until reinitStateMachine is
     * called.
     */
    private static JalverexWebRTCManager2 sInstance;
    /**
     * Replaced by a new machine on every initStateMachine call, which drops the previous state and
     * starts again in IDLE; setState and getState both tolerate it being null.
     */
    private FSMachine fsm;
    /**
     * P2P after init; handleSDPReq switches it to RECORDER and no code in this class sets it back,
     * not even reinitStateMachine. In RECORDER mode the SDP states clone an already negotiated
     * connection before using it, and RESTART clones and re-transits the media.
     */
    JalverexWebRTCMode currentMode;
    /**
     * The one connection this manager drives. It is replaced by a clone in RECORDER mode and set
     * to null by stop, by RESET before recreation and by a failed createWebRTC; the public queries
     * treat null as no call and return false or null.
     */
    JalverexWebRTC2 currentRTC = null;

    /**
     * Main-looper handler created lazily under the instance lock by getMainHandler; it is used
     * both for posting _getWebRTC and as the state machine's handler.
     */
    Handler mainHandler = null;

    /**
     * These four names are keys in the state maps that the NEGOTIATING and ESTABLISHED handlers
     * read and code values sent to the contact by _sendToRemote; SIGNALLING_STATE and ICE_STATE
     * are also codes matched in onProtocolEvent, so renaming one changes every use.
     */
    public static String SIGNALLING_STATE = "signallingstate";
    public static String ICE_STATE = "icestate";
    public static String ICE_GATHERING_STATE = "icegatheringstate";
    public static String CONNECTION_STATE = "connectionstate";

    /**
     * Message names fed to process for events of the local connection; which ones a state reacts
     * to depends on the handler group registered for that state in initStateMachine.
     */
    final static String kLocal_MediaState = "local.mediastate";
    final static String kLocal_WebRTC_Created = "local.webrtccreated";
    final static String kLocal_Transit = "local.transit";
    final static String kLocal_SignallingState = "local.signalingstate";
    final static String kLocal_ConnectionState = "local.connectionstate";
    final static String kLocal_IceConnectionState = "local.iceconnectionstate";
    final static String kLocal_IceGatheringState = "local.icegatheringstate";
    final static String kLocal_Ice = "local.ice";
    final static String kLocal_IceError = "local.iceerror";
    final static String kLocal_NegotiationNeeded = "local.negotiationneeded";
    final static String kLocal_DataChannel = "local.datachannel";
    final static String kLocal_AddTrack = "local.addtrack";
    final static String kLocal_Track_Mute = "local.track.mute";
    final static String kLocal_Track_Unmute = "local.track.unmute";
    final static String kLocal_Track_Ended = "local.track.ended";

    /**
     * Message names for events from the remote side; onProtocolEvent raises kRemote_Sdp,
     * kRemote_Ice and kRemote_SdpReq from incoming payload codes.
     */
    final static String kRemote_Track = "remote.track";
    final static String kRemote_Sdp = "remote.sdp";
    final static String kRemote_SdpReq = "remote.sdpreq";
    final static String kRemote_Ice = "remote.ice";
    final static String kRemote_SignallingState = "remote.signallingstate";
    final static String kRemote_IceState = "remote.icestate";
    final static String kRemote_Track_Mute = "remote.track.mute";
    final static String kRemote_Track_Unmute = "remote.track.unmute";
    final static String kRemote_Track_Ended = "remote.track.ended";

    final static String kTrackKindVideo = "track.kind.video";
    final static String kTrackKindAudio = "track.kind.audio";

    /**
     * Chooses whether a negotiated connection is used as it is (P2P) or cloned first (RECORDER),
     * as checked by the OFFERING_SDP, OFFERED_SDP and RESTART entry handlers.
     */
    protected enum JalverexWebRTCMode {
        P2P,
        RECORDER,
    }

    /**
     * Lazily creates the instance and runs init, which sets P2P mode and builds the machine in
     * IDLE, before the first return.
     */
    public static JalverexWebRTCManager2 manager() {
        if(sInstance == null) {
            sInstance = new JalverexWebRTCManager2();
            sInstance.init();
        }
        return sInstance;
    }

    public JalverexWebRTCManager2() {
    }

    /**
     * True only while a connection object exists and its own isActive flag is set; a connection
     * still initialising counts only once that flag is true.
     */
    public boolean isActive() {
        return currentRTC != null && currentRTC.isActive;
    }

    /**
     * Forwarded only when a connection exists; with none, pausing and resuming do nothing.
     */
    public void onPause() {
        if (currentRTC != null) {
            currentRTC.onPause();
        }
    }

    /**
     * The connection receives the activity Jalverex currently reports, so resume picks up
     * whichever activity is in front at that moment.
     */
    public void onResume() {
        if (currentRTC != null) {
            currentRTC.onResume(Jalverex.manager().getCurrentActivity());
        }
    }

    /**
     * Audio counts only when the call is not a video call, so a call with both video and audio
     * reports false here and true from isVideoCall. Example: local audio on, remote audio off and
     * no video on either side gives true; with no contact core both report false.
     */
    public boolean isAudioCall() {
        boolean res = false;

        if (JalverexCore.getContactCore() != null) {
            JalverexMedia media = JalverexCore.getContactCore().getMedia();
            res = !isVideoCall() && (media.isLocalAudioEnabled() || media.isRemoteAudioEnabled());
        }
        return res;
    }

    /**
     * Reads the contact's media flags rather than currentRTC, so the answer exists even before a
     * connection is built; video on either side is enough.
     */
    public boolean isVideoCall() {
        boolean res = false;
        if (JalverexCore.getContactCore() != null) {
            JalverexMedia media = JalverexCore.getContactCore().getMedia();
            res = (media.isLocalVideoEnabled() || media.isRemoteVideoEnabled());
        }
        return res;
    }

    /**
     * Reports false whenever JalverexUtils detects an emulator.
     */
    static boolean isLibraryAvailable() {
        return !JalverexUtils.isEmulator();
    }

    /**
     * Sets the mode before the machine is built, so handlers see P2P from the first message.
     */
    private void init() {
        currentMode = JalverexWebRTCMode.P2P;
        initStateMachine();
    }

    /**
     * Builds a fresh machine and enters IDLE but leaves currentRTC and currentMode as they are, so
     * a live connection keeps running while the machine starts over.
     */
    public void reinitStateMachine() {
        initStateMachine();
    }

    /**
     * The media's current state becomes the single argument of kLocal_MediaState; it must be a
     * String, since handlers cast it and compare it case-insensitively with offering, offered,
     * transiting and idle.
     */
    public void onMediaStateChange(JalverexMedia media) {
        process(kLocal_MediaState, media.currentState);
    }

    /**
     * Same as passing null servers, which takes the token and contact-signalling path.
     */
    public void getWebRTC(final JalverexWebRTCMakerCallback makerCallback) {
        getWebRTC(null, makerCallback);
    }

    /**
     * Work is always posted to the main looper, even when called from it, so the callback never
     * runs before this method returns.
     */
    public void getWebRTC(final JSONObject servers, final JalverexWebRTCMakerCallback makerCallback) {
        getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                _getWebRTC(servers, makerCallback);
            }
        });
    }

    /**
     * An existing connection is reused, and every caller gets the same object. currentRTC is
     * assigned before its asynchronous initialisation finishes, so later calls return this same
     * instance even while it is still initialising; a failed creation clears it again.
     */
    private void _getWebRTC(final JSONObject servers, final JalverexWebRTCMakerCallback makerCallback) {
        // A reused connection is handed back at once even if it was built with other servers; the
        // servers argument is then ignored.
        if (currentRTC != null) {
            if (makerCallback != null) {
                makerCallback.onWebRTCCreated(currentRTC);
            }
            return;
        }
        currentRTC = new JalverexWebRTC2();
        // Null servers means no configuration is known yet, so one is fetched; RESET relies on the
        // other branch to rebuild from its saved configuration.
        if (servers == null) {
            createWebRTC(makerCallback);
        } else {
            _createLocalWebRTC(servers, makerCallback);
        }
    }

    /**
     * currentRTC is checked again because stop can clear it while a token or protocol round trip
     * is pending; the callback then gets null and no creation message is raised.
     */
    private void _createLocalWebRTC(final JSONObject servers, final JalverexWebRTCMakerCallback makerCallback) {
        if (currentRTC != null) {
            currentRTC.init(servers, new Runnable() {
                @Override
                public void run() {
                    // Raised before the callback; IDLE and RESET handle it by entering READY, and
                    // no other state registers a handler for it.
                    process(kLocal_WebRTC_Created);

                    if (makerCallback != null) {
                        makerCallback.onWebRTCCreated(currentRTC);
                    }
                }
            });
        } else {
            if (makerCallback != null) {
                makerCallback.onWebRTCCreated(null);
            }
        }
    }

    /**
     * Creation takes two round trips: fetch the token and servers, then send them to the contact
     * in a "WebRTC" protocol request. The local connection is built only after the contact
     * answers, whatever the response holds. With no contact, or a failed token request, currentRTC
     * is cleared and the callback receives null.
     */
    private void createWebRTC(final JalverexWebRTCMakerCallback makerCallback) {
        final JalverexContactCore contact = JalverexCore.getContact();
        if (contact != null) {
            JalverexAPIManager.manager().asyncRequestWebRTCToken(contact.contactID, new JalverexAPIManager.JalverexWebRTCTokenCallback() {
                @Override
                public void onTokenSuccess(final JSONObject servers) {
                    // The request carries the token response as its payload, the fixed name WebRTC
                    // and a fresh random UUID as its ID.
                    JalverexProtocolRequest req = JalverexProtocolRequest.request(JalverexUtils.getRandomUUID(), "WebRTC", servers);
                    contact.sendProtocolRequest(req, new JalverexContact.JalverexProtocolCallBack() {
                        @Override
                        public void onProtocolCompleteEvent(JalverexProtocolRequest requestForEvent, JalverexProtocolResponse response) {
                            _createLocalWebRTC(servers, makerCallback);
                        }
                    });
                }

                @Override
                public void onTokenFailure() {
                    // Clearing the placeholder set by _getWebRTC lets the next request start a new
                    // creation instead of reusing a connection that was never initialised.
                    currentRTC = null;
                    if (makerCallback != null) {
                        makerCallback.onWebRTCCreated(null);
                    }
                }
            });
        } else {
            currentRTC = null;
            if (makerCallback != null) {
                makerCallback.onWebRTCCreated(null);
            }
        }
    }

    public void stop() {
        stop(null);
    }

    /**
     * With a connection, currentRTC is cleared, IDLE entered and done run only after the
     * connection's own stop finishes; without one, IDLE is entered and done runs at once on the
     * calling thread. Being in IDLE lets a later kLocal_WebRTC_Created lead to READY again.
     */
    public void stop(final Runnable done) {
        if (currentRTC != null) {
            currentRTC.stop(new Runnable() {
                @Override
                public void run() {
                    currentRTC = null;
                    setState(JalverexWebRTCSessionState.IDLE);
                    if (done != null){
                        done.run();
                    }
                }
            });
        } else {
            setState(JalverexWebRTCSessionState.IDLE);
            if (done != null){
                done.run();
            }
        }
    }

    /**
     * Every event is logged first, even for other sessions or with no connection. Session IDs
     * match ignoring case, and only JSON object payloads with a code are dispatched: sdp, ice and
     * sdpreq become state-machine messages, while media.constraints and the remote signalling and
     * ICE state reports are at most logged.
     */
    public void onProtocolEvent(final Object requestForEvent, String sessionID, String requestName, final Object payload) {
        JalverexLog.VDRTCLog("WebRTC Protocol Event (" + requestName + ") - payload " + payload);
        if (currentRTC == null) {
            return;
        }
        if (sessionID != null && sessionID.equalsIgnoreCase(currentRTC.getSessionId())) {
            if (payload instanceof JSONObject) {
                JSONObject json = (JSONObject) payload;
                String code = JalverexUtils.getJSONString(json, "code");

                if (code != null) {
                    if (code.equals("sdp")) {
                        // The request object is passed, not the payload, because the OFFERING_SDP
                        // and OFFERED_SDP handlers cast their first argument to
                        // JalverexProtocolRequest.
                        process(kRemote_Sdp, requestForEvent);
                    } else if (code.equals("ice")) {
                        JalverexLog.VDLog("ice " + json.toString());
                        // The whole payload, code field included, becomes the argument;
                        // handleRemoteIce casts it to JSONObject for processRemoteCandidate.
                        process(kRemote_Ice, payload);
                    } else if (code.equals("media.constraints")) {
                        // ignored
                    } else if (code.equals(SIGNALLING_STATE)) {
                        JalverexLog.VDLog(SIGNALLING_STATE + " " + json.toString());
                    } else if (code.equals(ICE_STATE)) {
                        JalverexLog.VDLog(ICE_STATE + " " + json.toString());
                    } else if (code.equals("sdpreq")) {
                        JalverexLog.VDLog("sdpreq " + json.toString());
                        process(kRemote_SdpReq, payload);
                    }
                }

            }
        }
    }

    /**
     * Each state gets a handler group keyed by message name, with handlers under entry serving as
     * the state's entry action. All groups are registered before the final setState, so IDLE
     * already has its handlers when it is entered.
     */
    private void initStateMachine() {
        Handler handler = getFSMHandler();
        fsm = new FSMachine(handler);

        // ENDED is marked final and has only an empty entry handler, so no message handled here
        // leads out of it.
        fsm.setFinalState(JalverexWebRTCSessionState.ENDED.getValue());
        // Per-transition logging of the machine is switched on only in dev mode.
        if (JalverexLog.isDevModeEnabled()) {
            fsm.setLog(true, "JalverexWebRTCManager State Machine");
        }

        fsm.setStateCallback(new FSMachine.FSMachineStateCallback() {
            @Override
            public void onStateEntry(Integer value) {
                // State integers index JalverexWebRTCSessionState.values() here, in nameForState
                // and in getState, so each state's getValue() must equal its ordinal. Reordering
                // the enum without matching values would log and report the wrong states.
                JalverexWebRTCSessionState state = JalverexWebRTCSessionState.values()[value.intValue()];
                JalverexLog.VDRTCLog("onStateEntry -> " + stateToString(state));
            }

            @Override
            public void onStateExit(Integer value) {
            }

            @Override
            public String nameForState(Integer index) {
                // Gives the machine's log a readable name per integer state, using the same
                // ordinal lookup as onStateEntry.
                JalverexWebRTCSessionState state = JalverexWebRTCSessionState.values()[index.intValue()];
                return stateToString(state);
            }
        });


        // IDLE waits only for the connection to finish initialising; media-state and transit
        // messages arriving this early are bound to fsm.enqueue() instead of being acted on.
        fsm.addHandlers(JalverexWebRTCSessionState.IDLE.getValue(), FSMachine.group(

                new On("entry", FSMachine.NO_OP),

                new On(kLocal_WebRTC_Created, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        fsm.enter(JalverexWebRTCSessionState.READY.getValue());
                    }
                }),
                new On(kLocal_MediaState, fsm.enqueue()),
                new On(kLocal_Transit, fsm.enqueue())

        ));


        // START is only a pass-through: its entry action enters READY at once.
        fsm.addHandlers(JalverexWebRTCSessionState.START.getValue(), FSMachine.group(
                new On("entry", new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        fsm.enter(JalverexWebRTCSessionState.READY.getValue());
                    }
                }),
                new On(kLocal_MediaState, fsm.enqueue()),
                new On(kLocal_Transit, fsm.enqueue())

        ));


        // READY picks the direction of the call: a media state of offering or offered selects the
        // offering or offered path, while a transit message jumps straight to the matching
        // transiting state, skipping OFFERING and OFFERED.
        fsm.addHandlers(JalverexWebRTCSessionState.READY.getValue(), FSMachine.group(
                new On("entry", FSMachine.NO_OP),

                new On(kLocal_MediaState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            // Other media states, such as idle or transiting, leave READY
                            // unchanged.
                            String state = (String) args.get(0);
                            if ("offering".equalsIgnoreCase(state)) {
                                fsm.enter(JalverexWebRTCSessionState.OFFERING.getValue());
                            } else if ("offered".equalsIgnoreCase(state)) {
                                fsm.enter(JalverexWebRTCSessionState.OFFERED.getValue());
                            }
                        }
                    }
                }),
                new On(kLocal_Transit, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            // The first argument must be a non-null Boolean to unbox; true selects
                            // OFFERED_TRANSITING and false OFFERING_TRANSITING.
                            boolean isAnswer = (Boolean) args.get(0);
                            fsm.enter(isAnswer ? JalverexWebRTCSessionState.OFFERED_TRANSITING.getValue() : JalverexWebRTCSessionState.OFFERING_TRANSITING.getValue());
                        }
                    }
                })

        ));


        /** offering **/
        fsm.addHandlers(JalverexWebRTCSessionState.OFFERING.getValue(), FSMachine.group(
                new On("entry", FSMachine.NO_OP),
                // media local state
                new On(kLocal_MediaState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        // In OFFERING, transiting moves to OFFERING_TRANSITING, where a later idle
                        // leads to the SDP exchange, whereas idle here skips the SDP states and
                        // enters ESTABLISHED directly.
                        if (args != null && args.size() > 0) {
                            String media_state = (String) args.get(0);
                            if ("transiting".equalsIgnoreCase(media_state)) {
                                fsm.enter(JalverexWebRTCSessionState.OFFERING_TRANSITING.getValue());
                            } else if ("idle".equalsIgnoreCase(media_state)) {
                                fsm.enter(JalverexWebRTCSessionState.ESTABLISHED.getValue());
                            }
                        }
                    }
                }),
                new On(kLocal_Transit, FSMachine.NO_OP)
        ));


        // While in OFFERING_TRANSITING, local tracks are handed to the connection as they arrive,
        // remote and track events are bound to fsm.enqueue() rather than handled, and the only way
        // out is a media state of idle, which enters OFFERING_SDP.
        fsm.addHandlers(JalverexWebRTCSessionState.OFFERING_TRANSITING.getValue(), FSMachine.group(
                new On("entry", FSMachine.NO_OP),
                new On(kLocal_MediaState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            String media_state = (String) args.get(0);
                            if ("idle".equalsIgnoreCase(media_state)) {
                                fsm.enter(JalverexWebRTCSessionState.OFFERING_SDP.getValue());
                            }
                        }
                    }
                }),
                new On(kLocal_AddTrack, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            // The track argument is a String; currentRTC is expected to be set
                            // whenever this state is active, as it is used here without a null
                            // check.
                            currentRTC.handleLocalTrack((String)args.get(0));
                        }
                    }
                }),
                new On(kLocal_Transit, FSMachine.NO_OP),
                new On(kLocal_NegotiationNeeded, FSMachine.NO_OP),
                new On(kLocal_Track_Ended, fsm.enqueue()),
                new On(kLocal_Track_Mute, fsm.enqueue()),
                new On(kLocal_Track_Unmute, fsm.enqueue()),


                new On(kRemote_Ice, fsm.enqueue()),
                new On(kRemote_SignallingState, fsm.enqueue()),
                new On(kRemote_Track, fsm.enqueue()),
                new On(kRemote_Track_Ended, fsm.enqueue()),
                new On(kRemote_Track_Mute, fsm.enqueue()),
                new On(kRemote_Track_Unmute, fsm.enqueue())
        ));

        // Entering OFFERING_SDP sends the local offer. In RECORDER mode a connection that has
        // already negotiated is cloned first and the offer goes out on the clone; a connection
        // that has not negotiated, or any connection in P2P mode, offers directly.
        fsm.addHandlers(JalverexWebRTCSessionState.OFFERING_SDP.getValue(), FSMachine.group(

                new On("entry", new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (JalverexWebRTCManager2.this.currentMode == JalverexWebRTCMode.RECORDER && currentRTC.hasNegotiated) {
                            currentRTC.clone(true, new JalverexWebRTCMakerCallback() {
                                @Override
                                public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                                    currentRTC = webRTC;
                                    // The clone replaces currentRTC before sendOffer, so later
                                    // handlers such as the remote SDP one act on the clone, since
                                    // they read the field when they run.
                                    currentRTC.sendOffer();
                                }
                            });
                        } else {
                            currentRTC.sendOffer();
                        }
                    }
                }),

                new On(kRemote_Sdp, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            // The answer is applied to whichever connection currentRTC holds at
                            // that moment, which is the clone after a RECORDER swap.
                            currentRTC.processRemoteSessionDescription((JalverexProtocolRequest)args.get(0));
                        }
                    }
                }),
                new On(kLocal_MediaState, fsm.enqueue()),
                new On(kLocal_Ice, handleLocalIce()),
                new On(kLocal_IceError, FSMachine.NO_OP),
                new On(kLocal_Transit, FSMachine.NO_OP),
                new On(kLocal_NegotiationNeeded, FSMachine.NO_OP),
                new On(kLocal_ConnectionState, fsm.enqueue()),
                new On(kLocal_SignallingState, fsm.enqueue()),
                new On(kLocal_IceConnectionState, fsm.enqueue()),
                new On(kLocal_IceGatheringState, fsm.enqueue()),
                new On(kLocal_Track_Ended, fsm.enqueue()),
                new On(kLocal_Track_Mute, fsm.enqueue()),
                new On(kLocal_Track_Unmute, fsm.enqueue()),

                new On(kRemote_Ice, fsm.enqueue()),
                new On(kRemote_SignallingState, fsm.enqueue()),
                new On(kRemote_IceState, fsm.enqueue()),
                new On(kRemote_Track, fsm.enqueue()),
                new On(kRemote_Track_Ended, fsm.enqueue()),
                new On(kRemote_Track_Mute, fsm.enqueue()),
                new On(kRemote_Track_Unmute, fsm.enqueue())

        ));


        // OFFERED mirrors OFFERING for the other direction: transiting leads to OFFERED_TRANSITING
        // and idle goes straight to ESTABLISHED.
        fsm.addHandlers(JalverexWebRTCSessionState.OFFERED.getValue(), FSMachine.group(
                new On("entry", FSMachine.NO_OP),
                // media local state
                new On(kLocal_MediaState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            String media_state = (String) args.get(0);
                            if ("transiting".equalsIgnoreCase(media_state)) {
                                fsm.enter(JalverexWebRTCSessionState.OFFERED_TRANSITING.getValue());
                            } else if ("idle".equalsIgnoreCase(media_state)) {
                                fsm.enter(JalverexWebRTCSessionState.ESTABLISHED.getValue());
                            }
                        }
                    }
                }),
                new On(kLocal_Transit, FSMachine.NO_OP)
        ));

        // Unlike OFFERING_TRANSITING, a remote SDP arriving here is bound to fsm.enqueue(), since
        // on this path the SDP is applied in OFFERED_SDP, entered once the media state reaches
        // idle; negotiation-needed is also bound to fsm.enqueue() rather than NO_OP.
        fsm.addHandlers(JalverexWebRTCSessionState.OFFERED_TRANSITING.getValue(), FSMachine.group(
                new On("entry", FSMachine.NO_OP),
                new On(kLocal_MediaState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            String media_state = (String) args.get(0);
                            if ("idle".equalsIgnoreCase(media_state)) {
                                fsm.enter(JalverexWebRTCSessionState.OFFERED_SDP.getValue());
                            }
                        }
                    }
                }),
                new On(kLocal_AddTrack, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            currentRTC.handleLocalTrack((String)args.get(0));
                        }
                    }
                }),
                new On(kLocal_NegotiationNeeded, fsm.enqueue()),
                new On(kLocal_Track_Ended, fsm.enqueue()),
                new On(kLocal_Track_Mute, fsm.enqueue()),
                new On(kLocal_Track_Unmute, fsm.enqueue()),


                new On(kRemote_Sdp, fsm.enqueue()),
                new On(kRemote_Ice, fsm.enqueue()),
                new On(kRemote_SignallingState, fsm.enqueue()),
                new On(kRemote_Track, fsm.enqueue()),
                new On(kRemote_Track_Ended, fsm.enqueue()),
                new On(kRemote_Track_Mute, fsm.enqueue()),
                new On(kRemote_Track_Unmute, fsm.enqueue())

        ));

        // OFFERED_SDP sends nothing on entry; it waits for the remote SDP and applies it through
        // processRemoteSessionDescription, and a remote sdpreq here switches to RECORDER and
        // restarts through handleSDPReq.
        fsm.addHandlers(JalverexWebRTCSessionState.OFFERED_SDP.getValue(), FSMachine.group(
                new On("entry", new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                    }
                }),

                new On(kRemote_SdpReq, handleSDPReq()),

                new On(kRemote_Sdp, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList arguments) {
                        // The first argument must be the JalverexProtocolRequest that
                        // onProtocolEvent passes; in RECORDER mode with an already negotiated
                        // connection, it is applied to a clone that first replaces currentRTC.
                        if (currentMode == JalverexWebRTCMode.RECORDER && currentRTC.hasNegotiated) {
                            currentRTC.clone(true, new JalverexWebRTCMakerCallback() {
                                @Override
                                public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                                    currentRTC = webRTC;
                                    currentRTC.processRemoteSessionDescription((JalverexProtocolRequest)arguments.get(0));
                                }
                            });
                        } else {
                            currentRTC.processRemoteSessionDescription((JalverexProtocolRequest)arguments.get(0));
                        }
                    }
                }),
                new On(kLocal_MediaState, fsm.enqueue()),
                new On(kLocal_Ice, handleLocalIce()),
                new On(kLocal_IceError, FSMachine.NO_OP),
                new On(kLocal_Transit, FSMachine.NO_OP),
                new On(kLocal_NegotiationNeeded, FSMachine.NO_OP),
                new On(kLocal_ConnectionState, fsm.enqueue()),
                new On(kLocal_SignallingState, fsm.enqueue()),
                new On(kLocal_IceConnectionState, fsm.enqueue()),
                new On(kLocal_IceGatheringState, fsm.enqueue()),
                new On(kLocal_Track_Ended, fsm.enqueue()),
                new On(kLocal_Track_Mute, fsm.enqueue()),
                new On(kLocal_Track_Unmute, fsm.enqueue()),

                new On(kRemote_Ice, fsm.enqueue()),
                new On(kRemote_SignallingState, fsm.enqueue()),
                new On(kRemote_IceState, fsm.enqueue()),
                new On(kRemote_Track, fsm.enqueue()),
                new On(kRemote_Track_Ended, fsm.enqueue()),
                new On(kRemote_Track_Mute, fsm.enqueue()),
                new On(kRemote_Track_Unmute, fsm.enqueue())

        ));

        // NEGOTIATING decides the outcome from snapshots of the connection's states. The
        // signalling, ICE and gathering handlers each forward their own value to the contact, then
        // need all four map values non-null before judging; a connected connection state, or
        // stable signalling with gathering complete and ICE completed or connected, enters
        // ESTABLISHED.
        fsm.addHandlers(JalverexWebRTCSessionState.NEGOTIATING.getValue(), FSMachine.group(
                new On("entry", FSMachine.NO_OP),
                new On(kLocal_SignallingState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {

                        if (args != null && args.size() > 0) {
                            // The first argument is a HashMap of state strings keyed by the four
                            // public constants; each value is cast to String.
                            HashMap map = (HashMap)args.get(0);
                            String signallingState_local = (String)map.get(SIGNALLING_STATE);
                            String iceState_local = (String)map.get(ICE_STATE); // ice state
                            String iceGatheringState_local = (String)map.get(ICE_GATHERING_STATE);
                            String connectionState_local = (String)map.get(CONNECTION_STATE);


                            _sendToRemote(SIGNALLING_STATE, "state", signallingState_local);

                            // Example: connectionstate connecting, signallingstate stable,
                            // icegatheringstate complete and icestate connected meet the second
                            // condition and enter ESTABLISHED; the same map with icegatheringstate
                            // gathering changes nothing, and an absent key blocks both outcomes.
                            if (connectionState_local != null && signallingState_local != null && iceGatheringState_local != null && iceState_local != null) {
                                if (connectionState_local.equalsIgnoreCase("connected") || (signallingState_local.equalsIgnoreCase("stable") && iceGatheringState_local.equalsIgnoreCase("complete") && (iceState_local.equalsIgnoreCase("completed") || iceState_local.equalsIgnoreCase("connected")))) {
                                    setState(JalverexWebRTCSessionState.ESTABLISHED);
                                } else if (signallingState_local.equalsIgnoreCase("closed")) {
                                    // Only this signalling handler fails on closed signalling; the
                                    // ICE and gathering handlers fail on an ICE state of failed
                                    // instead.
                                    setState(JalverexWebRTCSessionState.FAILED);
                                }
                            }
                        }
                    }
                }),
                new On(kLocal_IceConnectionState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            HashMap map = (HashMap)args.get(0);
                            String signallingState_local = (String)map.get(SIGNALLING_STATE);
                            String iceState_local = (String)map.get(ICE_STATE); // ice state
                            String iceGatheringState_local = (String)map.get(ICE_GATHERING_STATE);
                            String connectionState_local = (String)map.get(CONNECTION_STATE);


                            // Sent before the checks below, so the contact sees every reported
                            // value whether or not it changes the state.
                            _sendToRemote(ICE_STATE, "state", iceState_local);

                            if (connectionState_local != null && signallingState_local != null && iceGatheringState_local != null && iceState_local != null) {
                                if (connectionState_local.equalsIgnoreCase("connected") || (signallingState_local.equalsIgnoreCase("stable") && iceGatheringState_local.equalsIgnoreCase("complete") && (iceState_local.equalsIgnoreCase("completed") || iceState_local.equalsIgnoreCase("connected")))) {
                                    setState(JalverexWebRTCSessionState.ESTABLISHED);
                                } else if (iceState_local.equalsIgnoreCase("failed")) {
                                    setState(JalverexWebRTCSessionState.FAILED);
                                }
                            }
                        }
                    }
                }),
                new On(kLocal_IceGatheringState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            HashMap map = (HashMap)args.get(0);
                            String signallingState_local = (String)map.get(SIGNALLING_STATE);
                            String iceState_local = (String)map.get(ICE_STATE); // ice state
                            String iceGatheringState_local = (String)map.get(ICE_GATHERING_STATE);
                            String connectionState_local = (String)map.get(CONNECTION_STATE);


                            // Same decision as the ICE handler; a gathering change can complete
                            // the stable-and-complete condition when the ICE state already reads
                            // connected or completed.
                            _sendToRemote(ICE_GATHERING_STATE, "state", iceGatheringState_local);

                            if (connectionState_local != null && signallingState_local != null && iceGatheringState_local != null && iceState_local != null) {
                                if (connectionState_local.equalsIgnoreCase("connected") || (signallingState_local.equalsIgnoreCase("stable") && iceGatheringState_local.equalsIgnoreCase("complete") && (iceState_local.equalsIgnoreCase("completed") || iceState_local.equalsIgnoreCase("connected")))) {
                                    setState(JalverexWebRTCSessionState.ESTABLISHED);
                                } else if (iceState_local.equalsIgnoreCase("failed")) {
                                    setState(JalverexWebRTCSessionState.FAILED);
                                }
                            }
                        }
                    }
                }),
                new On(kLocal_Ice, handleLocalIce()),
                new On(kLocal_Track_Ended, FSMachine.NO_OP),
                new On(kLocal_Track_Mute, FSMachine.NO_OP),
                new On(kLocal_Track_Unmute, FSMachine.NO_OP),

                new On(kRemote_Sdp, fsm.enqueue()),
                new On(kRemote_SdpReq, fsm.enqueue()),

                new On(kLocal_MediaState, fsm.enqueue()),
                new On(kLocal_NegotiationNeeded, fsm.enqueue()),

                new On(kRemote_Ice, handleRemoteIce()),
                new On(kRemote_Track, handleRemoteTrack()),
                new On(kRemote_IceState, FSMachine.NO_OP),
                new On(kLocal_ConnectionState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        // kLocal_ConnectionState must carry the state map as its first argument
                        // here; only the connection state counts, with connected entering
                        // ESTABLISHED and failed entering FAILED whatever the other three values
                        // are.
                        HashMap map = (HashMap)args.get(0);
                        String connectionState_local = (String)map.get(CONNECTION_STATE);

                        _sendToRemote(CONNECTION_STATE, "state", connectionState_local);

                        if (connectionState_local != null) {
                            if (connectionState_local.equalsIgnoreCase("connected")) {
                                setState(JalverexWebRTCSessionState.ESTABLISHED);
                            } else if (connectionState_local.equalsIgnoreCase("failed")) {
                                setState(JalverexWebRTCSessionState.FAILED);
                            }
                        }
                    }
                }),
                new On(kRemote_Track_Mute, FSMachine.NO_OP),
                new On(kRemote_Track_Unmute, FSMachine.NO_OP),
                new On(kRemote_Track_Ended, FSMachine.NO_OP),
                new On(kRemote_SignallingState, FSMachine.NO_OP)

        ));

        // In ESTABLISHED, remote ICE candidates and tracks keep being applied, a remote sdpreq
        // restarts in RECORDER mode, and local connection, signalling and ICE changes are
        // forwarded to the contact before they are judged.
        fsm.addHandlers(JalverexWebRTCSessionState.ESTABLISHED.getValue(), FSMachine.group(
                new On("entry", FSMachine.NO_OP),

                new On(kRemote_SdpReq, handleSDPReq()),
                new On(kRemote_Ice, handleRemoteIce()),
                new On(kRemote_SignallingState, FSMachine.NO_OP),
                new On(kRemote_IceState, FSMachine.NO_OP),
                new On(kRemote_Track, handleRemoteTrack()),
                new On(kRemote_Track_Mute, FSMachine.NO_OP),
                new On(kRemote_Track_Unmute, FSMachine.NO_OP),
                new On(kRemote_Track_Ended, FSMachine.NO_OP),
                // media local state
                new On(kLocal_MediaState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            // Renegotiation re-enters OFFERING or OFFERED directly, not through
                            // READY; other media states leave ESTABLISHED as it is.
                            String state = (String) args.get(0);
                            if ("offering".equalsIgnoreCase(state)) {
                                setState(JalverexWebRTCSessionState.OFFERING);
                            } else if ("offered".equalsIgnoreCase(state)) {
                                setState(JalverexWebRTCSessionState.OFFERED);
                            }
                        }
                    }
                }),
                new On(kLocal_NegotiationNeeded, FSMachine.NO_OP),
                new On(kLocal_ConnectionState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            HashMap map = (HashMap)args.get(0);

                            String connectionState_local = (String)map.get(CONNECTION_STATE);
                            _sendToRemote(CONNECTION_STATE, "state", connectionState_local);

                            if (connectionState_local != null) {
                                // Example: a map with connectionstate disconnected enters RESET
                                // directly, while failed goes through FAILED, whose entry enters
                                // RESET too, so both end with the connection rebuilt.
                                if (connectionState_local.equalsIgnoreCase("closed") || connectionState_local.equalsIgnoreCase("disconnected")) {
                                    setState(JalverexWebRTCSessionState.RESET);
                                } else if (connectionState_local.equalsIgnoreCase("failed")) {
                                    setState(JalverexWebRTCSessionState.FAILED);
                                }
                            }
                        }
                    }
                }),
                new On(kLocal_SignallingState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            HashMap map = (HashMap)args.get(0);

                            String signallingState_local = (String)map.get(SIGNALLING_STATE);
                            _sendToRemote(SIGNALLING_STATE, "state", signallingState_local);

                            // Reconnect
                            if (signallingState_local != null && signallingState_local.equalsIgnoreCase("closed")) {
                                setState(JalverexWebRTCSessionState.RESET);
                            }
                        }
                    }
                }),
                new On(kLocal_IceConnectionState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            HashMap map = (HashMap)args.get(0);

                            // The ICE connection state is read under ICE_STATE; failed goes to
                            // FAILED and closed to RESET, while disconnected is only forwarded.
                            String iceConnectionState_local = (String)map.get(ICE_STATE);
                            _sendToRemote(ICE_STATE, "state", iceConnectionState_local);

                            if (iceConnectionState_local != null) {
                                if (iceConnectionState_local.equalsIgnoreCase("failed")) {
                                    setState(JalverexWebRTCSessionState.FAILED);
                                } else if (iceConnectionState_local.equalsIgnoreCase("closed")) {
                                    setState(JalverexWebRTCSessionState.RESET);
                                }
                            }
                        }
                    }
                }),
                new On(kLocal_IceGatheringState, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        if (args != null && args.size() > 0) {
                            HashMap map = (HashMap)args.get(0);

                            // Gathering changes are only forwarded; they never change the state
                            // once established.
                            String iceGatheringState_local = (String)map.get(ICE_GATHERING_STATE);
                            _sendToRemote(ICE_GATHERING_STATE, "state", iceGatheringState_local);
                        }
                    }
                }),
                new On(kLocal_Ice, handleLocalIce()),
                new On(kLocal_Track_Ended, FSMachine.NO_OP),
                new On(kLocal_Track_Mute, FSMachine.NO_OP),
                new On(kLocal_Track_Unmute, FSMachine.NO_OP)
        ));




        // FAILED has nothing but an entry action, which moves on to RESET at once, so every
        // failure ends in a rebuilt connection.
        fsm.addHandlers(JalverexWebRTCSessionState.FAILED.getValue(), FSMachine.group(
                new On("entry",  new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        setState(JalverexWebRTCSessionState.RESET);
                    }
                })
        ));

        // in recorder mode, clone the peer connection and transit the current media again
        fsm.addHandlers(JalverexWebRTCSessionState.RESTART.getValue(), FSMachine.group(
                new On("entry",  new On.OnCB() {
                    // RESTART acts only in RECORDER mode, which handleSDPReq sets just before
                    // entering it: the connection is cloned, the clone replaces currentRTC, READY
                    // is entered and the contact's current media is transited again with false and
                    // no callback. In P2P mode the entry does nothing and the machine stays in
                    // RESTART, binding only kLocal_MediaState to fsm.enqueue().
                    @Override
                    public void on(String name, ArrayList args) {
                        if (JalverexWebRTCManager2.this.currentMode == JalverexWebRTCMode.RECORDER) {
                            currentRTC.clone(true, new JalverexWebRTCMakerCallback() {
                                @Override
                                public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                                    currentRTC = webRTC;
                                    // READY is entered before the transit call, so any media-state
                                    // message raised after it meets READY's handlers.
                                    setState(JalverexWebRTCSessionState.READY);
                                    // Without a contact core the clone stays in READY with no
                                    // media transited.
                                    if (JalverexCore.getContactCore() != null) {
                                        currentRTC.transit(JalverexCore.getContactCore().getMedia(), false, null);
                                    }
                                }
                            });
                        }
                    }
                }),

                new On(kLocal_MediaState, fsm.enqueue())
        ));



        // - reset state, preserve configuration, destroy current webrtc
        fsm.addHandlers(JalverexWebRTCSessionState.RESET.getValue(), FSMachine.group(

                new On("entry",  new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        // destroy
                        final JSONObject configuration = currentRTC.getInitialConfiguration();
                        // The initial configuration is read before stop because currentRTC is
                        // cleared in the stop callback; the rebuild through getWebRTC then takes
                        // the non-null servers path and skips the token request, while a null
                        // configuration would go through the token path instead. Its
                        // kLocal_WebRTC_Created brings the machine from RESET to READY, and
                        // media-state messages meanwhile are bound to fsm.enqueue().
                        currentRTC.stop(new Runnable() {
                            @Override
                            public void run() {
                                currentRTC = null;
                                // recreate webrtc with the same configuration
                                JalverexWebRTCManager2.this.getWebRTC(configuration, null);
                            }
                        });
                    }
                }),

                new On(kLocal_WebRTC_Created, new On.OnCB() {
                    @Override
                    public void on(String name, ArrayList args) {
                        fsm.enter(JalverexWebRTCSessionState.READY.getValue());
                    }
                }),
                new On(kLocal_MediaState, fsm.enqueue())

        ));

        fsm.addHandlers(JalverexWebRTCSessionState.ENDED.getValue(), FSMachine.group(
                new On("entry",  FSMachine.NO_OP)
        ));


        // The machine starts in IDLE, and the state callback logs this entry like any other.
        setState(JalverexWebRTCSessionState.IDLE);
    }

    /**
     * Synchronised so concurrent first calls share one handler; it always targets the main looper,
     * whichever thread asks.
     */
    Handler getMainHandler() {
        synchronized (this) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            return mainHandler;
        }
    }

    /**
     * The state machine is given the same main-looper handler that _getWebRTC is posted to.
     */
    private Handler getFSMHandler() {
        return getMainHandler();
    }

    /**
     * Null with no connection; the same ID tags outgoing payloads in _sendToRemote and filters
     * incoming ones in onProtocolEvent.
     */
    public String getWebRTCId() {
        return currentRTC != null ? currentRTC.getSessionId() : null;
    }


    /**
     * Names used in log output and by nameForState; a value not listed in the switch yields
     * _UNKNOWN.
     */
    private static String stateToString(JalverexWebRTCSessionState state) {
        String res = "_UNKNOWN";
        switch (state) {
            case IDLE:
                res = "IDLE";
                break;
            case START:
                res = "START";
                break;
            case READY:
                res = "READY";
                break;
            case OFFERING:
                res = "OFFERING";
                break;
            case OFFERING_TRANSITING:
                res = "OFFERING_TRANSITING";
                break;
            case OFFERING_SDP:
                res = "OFFERING_SDP";
                break;
            case OFFERED:
                res = "OFFERED";
                break;
            case OFFERED_TRANSITING:
                res = "OFFERED_TRANSITING";
                break;
            case OFFERED_SDP:
                res = "OFFERED_SDP";
                break;

            case NEGOTIATING:
                res = "NEGOTIATING";
                break;
            case ESTABLISHED:
                res = "ESTABLISHED";
                break;
            case FAILED:
                res = "FAILED";
                break;
            case RESET:
                res = "RESET";
                break;
            case RESTART:
                res = "RESTART";
                break;
            case ENDED:
                res = "ENDED";
                break;
            default:
                break;
        }
        return res;
    }

    void process(String msg) {
        process(msg, null);
    }

    /**
     * Normalises the argument into the list handlers read: null gives an empty list, an ArrayList
     * is used as the whole argument list, and anything else becomes a one-element list. Example:
     * process(kLocal_MediaState, "idle") gives ["idle"], so handlers read "idle" from args.get(0),
     * and a state HashMap gives [map]; a list cannot be passed as one value, since its elements
     * would become the arguments.
     */
    void process(String msg, Object args) {
        ArrayList array = new ArrayList();
        if (args instanceof ArrayList) {
            array = (ArrayList) args;
        } else if (args != null) {
            array.add(args);
        }
        fsm.process(msg, array);
    }

    /**
     * Maps the machine's integer state back to the enum by ordinal; with no machine or an index
     * outside the enum, IDLE is reported, so callers never get null.
     */
    public JalverexWebRTCSessionState getState() {
        if (fsm != null && fsm.getState() >= 0 && fsm.getState() < JalverexWebRTCSessionState.values().length) {
            return JalverexWebRTCSessionState.values()[fsm.getState()];
        } else {
            return JalverexWebRTCSessionState.IDLE;
        }
    }

    /**
     * Enters the state by its integer value, the same call handlers make through fsm.enter; with
     * no machine it does nothing.
     */
    void setState(JalverexWebRTCSessionState state) {
        if (fsm != null) {
            fsm.enter(state.getValue());
        }
    }

    /**
     * Wraps the first argument as the candidate field of an ice-coded payload for the contact, the
     * same code that onProtocolEvent turns into kRemote_Ice.
     */
    On.OnCB handleLocalIce() {
        return new On.OnCB() {
            @Override
            public void on(String name, ArrayList args) {
                _sendToRemote("ice", "candidate", args.get(0));
            }
        };
    }


    /**
     * The argument is the whole incoming JSON payload from onProtocolEvent; if the connection has
     * already been cleared the candidate is dropped.
     */
    On.OnCB handleRemoteIce() {
        return new On.OnCB() {
            @Override
            public void on(String name, ArrayList args) {
                if (currentRTC != null) {
                    currentRTC.processRemoteCandidate((JSONObject)args.get(0));
                }
            }
        };
    }

    /**
     * The first argument must be a MediaStreamTrack; without a connection the track is dropped.
     */
    On.OnCB handleRemoteTrack() {
        return new On.OnCB() {
            @Override
            public void on(String name, ArrayList args) {
                if (currentRTC != null) {
                    currentRTC.handleRemoteTrack((MediaStreamTrack)args.get(0));
                }
            }
        };
    }

    /**
     * A remote sdpreq, in OFFERED_SDP or ESTABLISHED, switches the manager to RECORDER and enters
     * RESTART, whose entry then clones the connection; without a connection neither happens.
     */
    On.OnCB handleSDPReq() {
        return new On.OnCB() {
            @Override
            public void on(String name, ArrayList args) {
                if (currentRTC != null) {
                    JalverexWebRTCManager2.this.currentMode = JalverexWebRTCMode.RECORDER;
                    setState(JalverexWebRTCSessionState.RESTART);
                }
            }
        };
    }

    /**
     * With no connection done still runs, at once on the calling thread; with one, when it runs is
     * up to the connection's switchCamera.
     */
    public void switchCamera(Runnable done) {
        if (currentRTC != null) {
            currentRTC.switchCamera(done);
        } else {
            if (done != null) {
                done.run();
            }
        }
    }

    /**
     * The view is kept only by an existing connection; with none it is just logged and has to be
     * set again once a connection exists.
     */
    public void setLocalView(JalverexVideoView view) {
        JalverexLog.VDRTCLog("setLocalView"+view);
        if (currentRTC != null) {
            currentRTC.setLocalCanvas(view);
        }
    }

    public void setRemoteView(JalverexVideoView view) {
        JalverexLog.VDRTCLog("setRemoteView"+view);
        if (currentRTC != null) {
            currentRTC.setRemoteCanvas(view);
        }
    }

    /**
     * These queries read the live connection rather than the contact's media and report false when
     * there is none.
     */
    public boolean isLocalVideoEnabled() {
        return (currentRTC != null && currentRTC.isLocalVideoEnabled());
    }

    public boolean isLocalAudioEnabled() {
        return (currentRTC != null && currentRTC.isLocalAudioEnabled());
    }



    public boolean isRemoteVideoEnabled() {
        return (currentRTC != null && currentRTC.isRemoteVideoEnabled());
    }

    public boolean isRemoteAudioEnabled() {
        return (currentRTC != null && currentRTC.isRemoteAudioEnabled());
    }

    public boolean isUsingFrontCamera() {
        return (currentRTC != null && currentRTC.isUsingFrontCamera());
    }

    public boolean isUsingBackCamera() {
        return (currentRTC != null && currentRTC.isUsingBackCamera());
    }

    public boolean isLocalAudioMuted() {
        return (currentRTC != null && currentRTC.isLocalAudioMuted());
    }

    /**
     * Ignored when there is no connection.
     */
    public void setLocalAudioMuted(boolean muted) {
        if (currentRTC != null) {
            currentRTC.setLocalAudioMuted(muted);
        }
    }

    /**
     * Returns the value read back after the toggle, not the requested one; with no connection
     * nothing is toggled and false is returned.
     */
    public boolean switchLocalAudioMuted() {
        boolean muted = isLocalAudioMuted();
        setLocalAudioMuted(!muted);
        return isLocalAudioMuted();
    }


    // REMOTE
    void _sendToRemote(String name, String key, Object value) {
        // Builds a payload such as code icestate with state checking and sends it as a protocol
        // request whose name is the current session ID, or null with no connection, under a fresh
        // random UUID.
        JSONObject payload = new JSONObject();
        JalverexUtils.putJSONString(payload, "code", name);
        JalverexUtils.putObjectToJSON(payload, key, value);

        String sessionId = currentRTC != null ? currentRTC.getSessionId() : null;
        JalverexProtocolRequest req = JalverexProtocolRequest.request(JalverexUtils.getRandomUUID(), sessionId, payload);
        // Without a contact core the payload is dropped, and the empty callback means the response
        // is never read.
        if (JalverexCore.getContactCore() != null) {
            JalverexCore.getContactCore().sendProtocolRequest(req, new JalverexContact.JalverexProtocolCallBack() {
                @Override
                public void onProtocolCompleteEvent(JalverexProtocolRequest requestForEvent, JalverexProtocolResponse response) {
                }
            });
        }
    }
}
