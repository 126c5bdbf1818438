/*
 * Debug-level logging under two tags, a general one and an RTC one. Dev mode is read on every call
 * and is true only when the property equals "true", ignoring case.
 */
package com.jalverex.sdk.internal;

import android.util.Log;

/**
 * The SDK's logs. Dev mode is the setting jalverex.devmode (a system property); it turns on the
 * WebRTC state machine's log.
 */
public class JalverexLog {
    static final String TAG = "Jalverex";
    static final String RTC_TAG = "JalverexRTC";

    public static boolean isDevModeEnabled() {
        return Boolean.getBoolean("jalverex.devmode");
    }

    public static void VDLog(String message) {
        Log.d(TAG, message);
    }

    public static void VDRTCLog(String message) {
        Log.d(RTC_TAG, message);
    }
}
