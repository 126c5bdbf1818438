/*
 * Binds a contact id to its media and routes protocol traffic in both directions. Outgoing
 * requests go through JalverexAPIManager under that id. Incoming requests that JalverexAPIManager
 * matched to this contact become calls on JalverexWebRTCManager2 and are acknowledged with an
 * empty response carrying the request id.
 */
package com.jalverex.sdk.internal;

import com.jalverex.sdk.JalverexContact;
import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

import org.json.JSONObject;

/**
 * The SDK's own side of a JalverexContact: its id, the media of a call with it, and the protocol
 * requests exchanged with it through the server.
 */
public class JalverexContactCore extends JalverexContact {
    public final String contactID;
    private final JalverexMedia media;

    public JalverexContactCore(String contactID, JalverexMedia media) {
        this.contactID = contactID;
        this.media = media;
    }

    public JalverexMedia getMedia() {
        return media;
    }

    /**
     * The callback runs on the main thread with the contact's response.
     */
    public void sendProtocolRequest(JalverexProtocolRequest request, JalverexProtocolCallBack callback) {
        JalverexAPIManager.manager().sendProtocolRequest(contactID, request, callback);
    }

    /**
     * A request the contact sent. "WebRTC" carries the servers of a session the contact created,
     * so this side builds its connection from them; any other request is named by the session id.
     */
    JalverexProtocolResponse onProtocolRequest(JalverexProtocolRequest request) {
        // For a WebRTC request the payload must be a JSONObject holding the servers, and no
        // completion runnable is given.
        if ("WebRTC".equals(request.name)) {
            JalverexWebRTCManager2.manager().getWebRTC((JSONObject) request.payload, null);
        } else {
            // Any other request name is passed as both name arguments, together with the request
            // and its payload.
            JalverexWebRTCManager2.manager().onProtocolEvent(request, request.name, request.name, request.payload);
        }
        // The reply always carries the request id, so the sender's pending callback is found; its
        // payload is null whatever the request was.
        return JalverexProtocolResponse.response(request.id, null);
    }
}
