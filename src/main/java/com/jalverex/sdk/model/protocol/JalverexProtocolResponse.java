/*
 * Holds one immutable response and converts it to and from JSON. It carries no name, so it is
 * matched to its request only through the shared id.
 */
package com.jalverex.sdk.model.protocol;

import com.jalverex.sdk.JalverexUtils;

import org.json.JSONObject;

/**
 * The answer to a JalverexProtocolRequest, carrying that request's id. It goes over the wire as
 * {"id", "payload"}.
 */
public class JalverexProtocolResponse {
    public final String id;
    public final Object payload;

    private JalverexProtocolResponse(String id, Object payload) {
        this.id = id;
        this.payload = payload;
    }

    public static JalverexProtocolResponse response(String id, Object payload) {
        return new JalverexProtocolResponse(id, payload);
    }

    public static JalverexProtocolResponse fromJSON(JSONObject json) {
        // When the payload key is absent, opt yields null, and the response is built with a null
        // payload.
        return response(JalverexUtils.getJSONString(json, "id"), json.opt("payload"));
    }

    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        JalverexUtils.putJSONString(json, "id", id);
        JalverexUtils.putObjectToJSON(json, "payload", payload);
        return json;
    }
}
