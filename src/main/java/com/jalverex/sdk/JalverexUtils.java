/*
 * Static helpers: an emulator check on build properties, random UUID strings used as message ids,
 * and JSON get and put wrappers that log JSON failures instead of throwing them.
 */
package com.jalverex.sdk;

import android.os.Build;

import com.jalverex.sdk.internal.JalverexLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class JalverexUtils {

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.startsWith("unknown")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.contains("goldfish")
                || Build.HARDWARE.contains("ranchu")
                || Build.PRODUCT.contains("sdk");
    }

    public static String getRandomUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Gives null when the key is absent or null.
     */
    public static String getJSONString(JSONObject json, String key) {
        // isNull is true both for a missing key and for an explicit JSON null, so either case
        // gives null rather than optString's fallback.
        return json != null && !json.isNull(key) ? json.optString(key) : null;
    }

    public static void putJSONString(JSONObject json, String key, String value) {
        putObjectToJSON(json, key, value);
    }

    /**
     * A failing put, such as a null key or a non-finite number, is logged and leaves the object
     * without that key, so callers never see the exception; with org.json a null value removes the
     * key.
     */
    public static void putObjectToJSON(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            JalverexLog.VDLog("putObjectToJSON " + key + ": " + e);
        }
    }
}
