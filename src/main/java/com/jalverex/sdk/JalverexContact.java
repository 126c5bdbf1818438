/*
 * Declares the callback through which whoever sent a protocol request gets that request back
 * together with the contact's response.
 */
package com.jalverex.sdk;

import com.jalverex.sdk.model.protocol.JalverexProtocolRequest;
import com.jalverex.sdk.model.protocol.JalverexProtocolResponse;

/**
 * A contact of the SDK's user.
 */
public class JalverexContact {
    public interface JalverexProtocolCallBack {
        void onProtocolCompleteEvent(JalverexProtocolRequest requestForEvent, JalverexProtocolResponse response);
    }
}
