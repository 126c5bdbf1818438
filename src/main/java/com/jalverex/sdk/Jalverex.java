/*
 * Lazily creates one shared instance that holds whichever activity the app last set. The WebRTC
 * code reads that activity for an application context and for the camera.
 */
package com.jalverex.sdk;

import android.app.Activity;

/**
 * The SDK's entry point. The app tells it which activity is in front.
 */
public class Jalverex {
    private static Jalverex sInstance;
    private Activity currentActivity;

    public static Jalverex manager() {
        if (sInstance == null) {
            sInstance = new Jalverex();
        }
        return sInstance;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        currentActivity = activity;
    }
}
