/*
 * Hands the caller the connection the manager created, or null when it could not create one.
 */
package com.jalverex.sdk.internal;

/**
 * Receives the connection once it is created, or null when it could not be.
 */
public interface JalverexWebRTCMakerCallback {
    void onWebRTCCreated(JalverexWebRTC2 webRTC);
}
