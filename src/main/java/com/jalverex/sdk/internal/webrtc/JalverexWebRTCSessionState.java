/*
 * Orders a session's states. Each state's integer is its position in this list, so inserting or
 * reordering constants renumbers every state after the change.
 */
package com.jalverex.sdk.internal.webrtc;

/**
 * The states of a WebRTC session. getValue() is the ordinal, since the manager indexes values()
 * with the state machine's integers.
 */
public enum JalverexWebRTCSessionState {
    IDLE,
    START,
    READY,
    OFFERING,
    OFFERING_TRANSITING,
    OFFERING_SDP,
    OFFERED,
    OFFERED_TRANSITING,
    OFFERED_SDP,
    NEGOTIATING,
    ESTABLISHED,
    FAILED,
    RESET,
    RESTART,
    ENDED;

    public int getValue() {
        return ordinal();
    }
}
