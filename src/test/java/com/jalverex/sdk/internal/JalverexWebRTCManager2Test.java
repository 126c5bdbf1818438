/*
 * Checks the manager against a loopback JalverexServerStandIn that acts as both the server and the
 * contact bob. Messages the SDK sends end up in server.received, and server.push delivers messages
 * as if bob had sent them. Each test starts from a fresh manager singleton and the contact bob. It
 * then drives the manager through the contact's media state changes, through pushed requests, or
 * by setting its state and feeding process directly. All waiting idles Robolectric's main looper
 * in a loop, because the manager's work is posted there.
 */
package com.jalverex.sdk.internal;

import static com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState.ESTABLISHED;
import static com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState.IDLE;
import static com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState.NEGOTIATING;
import static com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState.OFFERED_SDP;
import static com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState.READY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;
import com.jalverex.server.JalverexServerStandIn;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The manager's jobs, with the SDK joined as the app joins it and the server stand-in on loopback
 * playing the server and the far contact "bob".
 */
@RunWith(RobolectricTestRunner.class)
public class JalverexWebRTCManager2Test {
    /**
     * The server is static and started only once, so every test talks to the port recorded in the
     * system property on the first setUp.
     */
    private static JalverexServerStandIn server;
    /**
     * A sentinel for "callback not yet run", kept distinct from the null that a failed creation
     * passes.
     */
    private static final Object UNSET = new Object();

    private JalverexWebRTCManager2 manager;
    private JalverexMedia media;
    private Activity activity;
    private Object created;
    private JalverexWebRTCSessionState stateAtCallback;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = new JalverexServerStandIn("stun:localhost:3478");
            System.setProperty("jalverex.server.port", String.valueOf(server.start()));
        }
        // Only the received list is reset between tests, so sentToContact sees just this test's
        // messages.
        server.received.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Jalverex.manager().setCurrentActivity(activity);
        media = new JalverexMedia(true, true, false, false);
        JalverexCore.setContact(new JalverexContactCore("bob", media));
        newManager();
    }

    private void newManager() {
        // Clearing the singleton makes manager() build a new one. Without this, the state and
        // session of an earlier test would carry into this one.
        ReflectionHelpers.setStaticField(JalverexWebRTCManager2.class, "sInstance", null);
        manager = JalverexWebRTCManager2.manager();
        created = UNSET;
    }

    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Each pass idles the main looper before testing the condition, so work posted by the
        // manager or delivered from the server gets to run. After 5 s the assertion fails and
        // names the state reached.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out in " + manager.getState(), System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
    }

    private void waitFor(JalverexWebRTCSessionState state) throws InterruptedException {
        waitFor(() -> manager.getState() == state);
    }

    private JalverexWebRTCMakerCallback keep() {
        return webRTC -> {
            created = webRTC;
            // The state is captured inside the callback, recording what state the manager is in
            // when it reports a connection.
            stateAtCallback = manager.getState();
        };
    }

    private void create() throws InterruptedException {
        manager.getWebRTC(keep());
        // Waits until the callback has run at all, whether with a connection or with null.
        waitFor(() -> created != UNSET);
    }

    private void transit() throws InterruptedException {
        create();
        // offering then transiting puts the manager on the offering path; establish adds idle and
        // waits for ESTABLISHED.
        media.setState("offering");
        media.setState("transiting");
    }

    private void establish() throws InterruptedException {
        transit();
        media.setState("idle");
        waitFor(ESTABLISHED);
    }

    /** The payloads of the requests that bob received with that code, or that name. */
    private List<JSONObject> sentToContact(String code) {
        List<JSONObject> payloads = new ArrayList<>();
        for (JSONObject message : server.received) {
            JSONObject request = message.optJSONObject("request");
            JSONObject payload = request != null ? request.optJSONObject("payload") : null;
            // A payload without a code falls back to the request name. So the initial WebRTC
            // request, whose payload holds only id and iceServers, matches
            // sentToContact("WebRTC").
            if (payload != null && code.equals(payload.optString("code", request.optString("name")))) {
                payloads.add(payload);
            }
        }
        return payloads;
    }

    private JSONObject request(String name, JSONObject payload) throws JSONException {
        // The nanoTime suffix gives each pushed request its own id, so its response can be told
        // apart.
        return new JSONObject().put("id", name + "-" + System.nanoTime()).put("name", name).put("payload", payload);
    }

    /**
     * Builds the map that manager.process takes for a local state event. Values may be null, as
     * the negotiating test passes one.
     */
    private HashMap<String, String> states(String signalling, String ice, String gathering, String connection) {
        HashMap<String, String> map = new HashMap<>();
        map.put(JalverexWebRTCManager2.SIGNALLING_STATE, signalling);
        map.put(JalverexWebRTCManager2.ICE_STATE, ice);
        map.put(JalverexWebRTCManager2.ICE_GATHERING_STATE, gathering);
        map.put(JalverexWebRTCManager2.CONNECTION_STATE, connection);
        return map;
    }

    @Test
    public void getWebRTCCreatesTheSessionFromTheServerToken() throws Exception {
        create();
        // The connection handed to the callback is the manager's current one, and it is delivered
        // with the manager already in READY.
        assertSame(manager.currentRTC, created);
        assertEquals(READY, stateAtCallback);
        assertNotNull(manager.getWebRTCId());
        // The first WebRTC request to bob carries the session id and the ICE server the loopback
        // server was started with.
        JSONObject servers = sentToContact("WebRTC").get(0);
        assertEquals(manager.getWebRTCId(), servers.getString("id"));
        assertEquals("stun:localhost:3478", servers.getJSONArray("iceServers").getString(0));
    }

    @Test
    public void getWebRTCGivesNullWithoutContactOrToken() throws Exception {
        // With no contact, the callback receives null.
        JalverexCore.setContact(null);
        create();
        assertNull(created);

        // a failed creation leaves no connection behind, so the next one asks again
        JalverexCore.setContact(new JalverexContactCore("", media));
        created = UNSET;
        create();
        assertNull(created);

        JalverexCore.setContact(new JalverexContactCore("bob", media));
        created = UNSET;
        create();
        assertEquals(READY, stateAtCallback);
        assertNotNull(manager.getWebRTCId());
    }

    @Test
    public void getWebRTCWithServersAsksForNoToken() throws Exception {
        // Servers given up front supply the session id and ICE servers directly.
        JSONObject servers = new JSONObject().put("id", "given").put("iceServers", new JSONArray().put("stun:localhost:3478"));
        manager.getWebRTC(servers, keep());
        waitFor(() -> created != UNSET);
        assertEquals(READY, stateAtCallback);
        assertEquals("given", manager.getWebRTCId());
        // No message of type token reaches the server on this path.
        assertTrue(server.received.stream().noneMatch(m -> "token".equals(m.optString("type"))));
    }

    @Test
    public void linkRoutesTheContactsRequestsAndOurResponses() throws Exception {
        JSONObject servers = new JSONObject().put("id", "pushed").put("iceServers", new JSONArray());
        JSONObject webRTC = request("WebRTC", servers);
        // bob opens the session by pushing a WebRTC request. The manager adopts its id and reaches
        // READY without creating a session of its own.
        server.push("bob", webRTC);
        waitFor(() -> "pushed".equals(manager.getWebRTCId()) && manager.getState() == READY);

        // ESTABLISHED is set directly, skipping negotiation, before bob sends an sdpreq under the
        // session's id.
        manager.setState(ESTABLISHED);
        server.push("bob", request("pushed", new JSONObject().put("code", "sdpreq")));
        waitFor(() -> manager.currentMode == JalverexWebRTCManager2.JalverexWebRTCMode.RECORDER);
        // The earlier WebRTC request gets answered: a response carrying its id reaches the server.
        waitFor(() -> server.received.stream().anyMatch(m -> m.has("response") && webRTC.optString("id").equals(m.optJSONObject("response").optString("id"))));

        JalverexProtocolRequest sent = JalverexProtocolRequest.request("r-1", "pushed", new JSONObject().put("code", "media.constraints"));
        final Object[] completed = new Object[2];
        // This is our own request to bob. The completion receives the same request object and a
        // response whose id matches r-1.
        JalverexCore.getContactCore().sendProtocolRequest(sent, (request, response) -> {
            completed[0] = request;
            completed[1] = response;
        });
        waitFor(() -> completed[1] != null);
        assertSame(sent, completed[0]);
        assertEquals("r-1", ((JalverexProtocolResponse) completed[1]).id);
    }

    @Test
    public void offerReachesEstablished() throws Exception {
        establish();
        assertTrue(manager.currentRTC.hasNegotiated);
        // The first sdp sent to bob is an offer containing both audio and video media lines.
        JSONObject offer = sentToContact("sdp").get(0).getJSONObject("sdp");
        assertEquals("offer", offer.getString("type"));
        assertTrue(offer.getString("sdp").contains("m=audio") && offer.getString("sdp").contains("m=video"));
    }

    @Test
    public void answerReachesEstablished() throws Exception {
        create();
        // offered instead of offering takes the answering path, which waits in OFFERED_SDP for
        // bob's offer.
        media.setState("offered");
        media.setState("transiting");
        media.setState("idle");
        waitFor(OFFERED_SDP);
        String id = manager.getWebRTCId();
        JSONObject offer = new JSONObject().put("type", "offer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 0\r\n");
        // bob's offer is addressed by session id. The manager answers it and moves to NEGOTIATING.
        server.push("bob", request(id, new JSONObject().put("code", "sdp").put("sdp", offer)));
        waitFor(() -> manager.getState() == NEGOTIATING && !sentToContact("sdp").isEmpty());
        assertEquals("answer", sentToContact("sdp").get(0).getJSONObject("sdp").getString("type"));

        JSONObject candidate = new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 localhost 9 typ host");
        // A remote ICE candidate then carries the manager on to ESTABLISHED.
        server.push("bob", request(id, new JSONObject().put("code", "ice").put("candidate", candidate)));
        waitFor(ESTABLISHED);
        assertTrue(manager.isRemoteAudioEnabled());
    }

    @Test
    public void protocolEventsActOnlyForTheCurrentSessionAndRemoteVideoIsShown() throws Exception {
        JalverexVideoView remote = new JalverexVideoView(activity);
        create();
        // The remote view is set before negotiation and still receives the video track once the
        // call is established.
        manager.setRemoteView(remote);
        media.setState("offering");
        media.setState("transiting");
        media.setState("idle");
        waitFor(ESTABLISHED);
        assertEquals("video", remote.track.kind());

        // An event for another session id changes neither state nor mode, whereas the same sdpreq
        // for the current id restarts the session as RECORDER.
        manager.onProtocolEvent(null, "another-session", "sdpreq", new JSONObject().put("code", "sdpreq"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ESTABLISHED, manager.getState());
        assertEquals(JalverexWebRTCManager2.JalverexWebRTCMode.P2P, manager.currentMode);
    }

    @Test
    public void localCandidatesAndStatesAreSentToTheContact() throws Exception {
        establish();
        // the link keeps order, so every earlier report is there once "connected" is
        waitFor(() -> sentToContact("connectionstate").stream().anyMatch(p -> "connected".equals(p.optString("state"))));
        assertTrue(sentToContact("ice").get(0).getJSONObject("candidate").getString("candidate").contains("typ host"));
        for (String code : new String[]{"signallingstate", "icestate", "icegatheringstate"}) {
            assertFalse(code, sentToContact(code).isEmpty());
        }
    }

    @Test
    public void sdpReqRestartsAsRecorderWithANewOfferFromAFreshConnection() throws Exception {
        establish();
        JalverexWebRTC2 first = manager.currentRTC;
        String id = manager.getWebRTCId();
        // An sdpreq on the current session replaces the connection. The old one goes inactive, the
        // id stays, the mode becomes RECORDER, and a second sdp is sent.
        manager.onProtocolEvent(null, id, "sdpreq", new JSONObject().put("code", "sdpreq"));
        waitFor(() -> manager.currentRTC != first && manager.getState() == ESTABLISHED);
        assertEquals(JalverexWebRTCManager2.JalverexWebRTCMode.RECORDER, manager.currentMode);
        assertEquals(id, manager.getWebRTCId());
        assertEquals(2, sentToContact("sdp").size());
        assertFalse(first.isActive);
    }

    @Test
    public void closedDisconnectedOrFailedConnectionIsRebuiltWithTheSameSession() throws Exception {
        create();
        String id = manager.getWebRTCId();
        for (String lost : new String[]{"closed", "disconnected", "failed"}) {
            // Each round starts from ESTABLISHED with the current connection. Losing it in any of
            // the three ways builds a new connection and returns to READY under the same id.
            manager.setState(ESTABLISHED);
            JalverexWebRTC2 old = manager.currentRTC;
            manager.process(JalverexWebRTCManager2.kLocal_ConnectionState, states("stable", "connected", "complete", lost));
            waitFor(() -> manager.currentRTC != null && manager.currentRTC != old && manager.getState() == READY);
            assertEquals(lost, id, manager.getWebRTCId());
        }
    }

    @Test
    public void stopClosesTheSessionAndRunsDoneWithOrWithoutOne() throws Exception {
        final int[] done = {0};
        // With no session, the done runnable runs before stop returns, so it is checked without
        // idling.
        manager.stop(() -> done[0]++);
        assertEquals(1, done[0]);

        establish();
        JalverexWebRTC2 rtc = manager.currentRTC;
        manager.stop(() -> done[0]++);
        // With a session, done runs only later. By then the state is IDLE, the id is cleared and
        // neither the connection nor the manager is active.
        waitFor(() -> done[0] == 2);
        assertEquals(IDLE, manager.getState());
        assertNull(manager.getWebRTCId());
        assertFalse(rtc.isActive || manager.isActive());
    }

    @Test
    public void pauseStopsTheCameraAndResumeRestartsIt() throws Exception {
        transit();
        // After transit the front camera is in use. onPause leaves no camera in use, and onResume
        // brings the front camera back.
        assertTrue(manager.isActive());
        assertTrue(manager.isUsingFrontCamera());
        manager.onPause();
        assertFalse(manager.isUsingFrontCamera());
        manager.onResume();
        assertTrue(manager.isUsingFrontCamera());
    }

    @Test
    public void callKindComesFromTheContactsMedia() {
        // The call kind follows the current contact's media. The setUp media reads as video, media
        // with only the first flag true as audio, media with the first and last flags true as
        // video again, and no contact as neither.
        assertTrue(manager.isVideoCall());
        assertFalse(manager.isAudioCall());
        JalverexCore.setContact(new JalverexContactCore("bob", new JalverexMedia(true, false, false, false)));
        assertTrue(manager.isAudioCall());
        assertFalse(manager.isVideoCall());
        JalverexCore.setContact(new JalverexContactCore("bob", new JalverexMedia(true, false, false, true)));
        assertTrue(manager.isVideoCall());
        assertFalse(manager.isAudioCall());
        JalverexCore.setContact(null);
        assertFalse(manager.isAudioCall() || manager.isVideoCall());
    }

    @Test
    public void switchCameraSwitchesToTheBackCameraThenRunsDone() throws Exception {
        transit();
        final boolean[] done = {false};
        // done runs only after the switch, so by then the back camera is in use and the front one
        // is not.
        manager.switchCamera(() -> done[0] = true);
        waitFor(() -> done[0]);
        assertTrue(manager.isUsingBackCamera());
        assertFalse(manager.isUsingFrontCamera());
    }

    @Test
    public void viewsShowTheLocalAndRemoteVideo() throws Exception {
        establish();
        JalverexVideoView local = new JalverexVideoView(activity);
        JalverexVideoView remote = new JalverexVideoView(activity);
        manager.setLocalView(local);
        manager.setRemoteView(remote);
        // The local and remote views each get a video track, and the two tracks are distinct.
        assertEquals("video", local.track.kind());
        assertEquals("video", remote.track.kind());
        assertNotSame(local.track, remote.track);
    }

    @Test
    public void mediaIsEnabledAndLocalAudioMutes() throws Exception {
        // Before any session, switching mute returns false.
        assertFalse(manager.switchLocalAudioMuted());
        establish();
        assertTrue(manager.isLocalAudioEnabled() && manager.isLocalVideoEnabled());
        assertTrue(manager.isRemoteAudioEnabled() && manager.isRemoteVideoEnabled());
        manager.setLocalAudioMuted(true);
        assertTrue(manager.isLocalAudioMuted());
        // switchLocalAudioMuted returns the new mute state, so from muted it flips to false and
        // returns false.
        assertFalse(manager.switchLocalAudioMuted());
        assertFalse(manager.isLocalAudioMuted());
    }

    @Test
    public void stateIdReinitAndLibraryAvailability() throws Exception {
        assertEquals(IDLE, manager.getState());
        assertNull(manager.getWebRTCId());
        create();
        JalverexWebRTC2 rtc = manager.currentRTC;
        manager.currentMode = JalverexWebRTCManager2.JalverexWebRTCMode.RECORDER;
        // reinitStateMachine returns the state to IDLE without dropping the current connection or
        // the mode.
        manager.reinitStateMachine();
        assertEquals(IDLE, manager.getState());
        assertSame(rtc, manager.currentRTC);
        assertEquals(JalverexWebRTCManager2.JalverexWebRTCMode.RECORDER, manager.currentMode);

        assertTrue(JalverexWebRTCManager2.isLibraryAvailable());
        // With this build fingerprint, isLibraryAvailable reports false, where Robolectric's
        // default fingerprint gave true.
        ShadowBuild.setFingerprint("generic/sdk_gphone64/emu64:14");
        assertFalse(JalverexWebRTCManager2.isLibraryAvailable());
    }

    @Test
    public void negotiatingEstablishesOnlyOnTheFullRule() {
        JalverexCore.setContact(null);
        // Cases that must stay NEGOTIATING: gathering not yet complete, or a null connection
        // state.
        String[][] stay = {{"stable", "connected", "gathering", "connecting"}, {"stable", "connected", "complete", null}};
        for (String[] s : stay) {
            manager.setState(NEGOTIATING);
            manager.process(JalverexWebRTCManager2.kLocal_IceConnectionState, states(s[0], s[1], s[2], s[3]));
            assertEquals(NEGOTIATING, manager.getState());
        }
        // Cases that establish: a connected connection state even while ICE is only checking, or
        // completed ICE with gathering complete while the connection is still connecting.
        String[][] establish = {{"have-local-offer", "checking", "gathering", "connected"}, {"stable", "completed", "complete", "connecting"}};
        for (String[] s : establish) {
            manager.setState(NEGOTIATING);
            manager.process(JalverexWebRTCManager2.kLocal_IceGatheringState, states(s[0], s[1], s[2], s[3]));
            assertEquals(ESTABLISHED, manager.getState());
        }
    }

    @Test
    public void aStoppedConnectionStaysSilent() throws Exception {
        establish();
        // Stopping the connection itself, rather than the manager, does not move the manager,
        // which stays ESTABLISHED.
        manager.currentRTC.stop(() -> { });
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ESTABLISHED, manager.getState());
    }
}
