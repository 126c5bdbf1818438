/*
 * Holds one immutable protocol request and converts it to and from a JSON object under the same
 * three keys. Instances come only from the static factories, because the constructor is private.
 */
package com.jalverex.sdk.model.protocol;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

/**
 * A request exchanged with a contact: an id that its response carries back, a name and a payload.
 * It goes over the wire as {"id", "name", "payload"}.
 */
public class JalverexProtocolRequest {
    public final String id;
    public final String name;
    public final Object payload;

    private JalverexProtocolRequest(String id, String name, Object payload) {
        this.id = id;
        this.name = name;
        this.payload = payload;
    }

    public static JalverexProtocolRequest request(String id, String name, Object payload) {
        return new JalverexProtocolRequest(id, name, payload);
    }

    public static JalverexProtocolRequest fromJSON(JSONObject json) {
        // json.opt gives null when the payload key is absent, so a request without one gets a null
        // payload rather than an exception.
        return request(JalverexUtils.getJSONString(json, "id"), JalverexUtils.getJSONString(json, "name"), json.opt("payload"));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JalverexUtils.putJSONString(json, "id", id);
        JalverexUtils.putJSONString(json, "name", name);
        JalverexUtils.putObjectToJSON(json, "payload", payload);
        return json;
    }
}
