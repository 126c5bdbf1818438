/*
 * Drives one video call end to end the way an app would. A loopback JalverexServerStandIn acts as
 * the server. The contact's media state changes walk the manager from READY to ESTABLISHED, then
 * the camera is switched, audio is muted and the call is stopped back to IDLE. Robolectric's main
 * looper runs only when told to, so every wait idles it in a loop while watching the manager's
 * state, printing each state entry found in the log.
 */
package com.jalverex.sdk.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.internal.JalverexContactCore;
import com.jalverex.sdk.internal.JalverexCore;
import com.jalverex.sdk.internal.JalverexMedia;
import com.jalverex.sdk.internal.JalverexWebRTC2;
import com.jalverex.sdk.internal.JalverexWebRTCMakerCallback;
import com.jalverex.sdk.internal.JalverexWebRTCManager2;
import com.jalverex.sdk.internal.webrtc.JalverexWebRTCSessionState;
import com.jalverex.server.JalverexServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * The app's part of a video call, run under Robolectric: mvn -B test -Dtest=WebRTCCallExample
 */
@RunWith(RobolectricTestRunner.class)
public class WebRTCCallExample {
    private int logged = 0;

    @Test
    public void call() throws Exception {
        JalverexServerStandIn server = new JalverexServerStandIn("stun:localhost:3478");
        // start returns the port the server bound, which is recorded as a system property before
        // the manager is first obtained.
        System.setProperty("jalverex.server.port", String.valueOf(server.start()));

        Jalverex.manager().setCurrentActivity(Robolectric.buildActivity(Activity.class).setup().get());
        JalverexMedia media = new JalverexMedia(true, true, false, false);
        // A contact must be current before getWebRTC, because without one the callback receives
        // null.
        JalverexCore.setContact(new JalverexContactCore("bob", media));
        final JalverexWebRTCManager2 manager = JalverexWebRTCManager2.manager();

        manager.getWebRTC(new JalverexWebRTCMakerCallback() {
            @Override
            public void onWebRTCCreated(JalverexWebRTC2 webRTC) {
                System.out.println("connection created, manager " + manager.getState() + ", session id " + manager.getWebRTCId());
            }
        });
        waitFor(JalverexWebRTCSessionState.READY);
        // Moving the media through offering, transiting and idle takes the offering path, after
        // which the manager settles in ESTABLISHED.
        media.setState("offering");
        media.setState("transiting");
        media.setState("idle");
        waitFor(JalverexWebRTCSessionState.ESTABLISHED);

        manager.switchCamera(new Runnable() {
            @Override
            public void run() {
                System.out.println("camera switched, front " + manager.isUsingFrontCamera() + ", back " + manager.isUsingBackCamera());
            }
        });
        // The looper is idled once so that work switchCamera queued on the main looper runs before
        // audio is muted.
        runMainLooper();
        manager.setLocalAudioMuted(true);
        System.out.println("audio muted " + manager.isLocalAudioMuted());
        manager.stop(new Runnable() {
            @Override
            public void run() {
                System.out.println("stopped, session id " + manager.getWebRTCId());
            }
        });
        // For a live session, stop finishes later, so the wait is on IDLE rather than on the done
        // runnable.
        waitFor(JalverexWebRTCSessionState.IDLE);
        server.stop();
    }

    /**
     * Runs the main looper until the manager reaches the given state, or ten seconds pass.
     */
    private void waitFor(JalverexWebRTCSessionState state) throws InterruptedException {
        // The ten-second deadline is wall time, checked between idles, with 5 ms pauses so work
        // arriving from outside the main looper has time to land.
        long end = System.currentTimeMillis() + 10000;
        while (runMainLooper() != state) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no " + state + " within ten seconds");
            }
            Thread.sleep(5);
        }
    }

    /**
     * Runs what is queued on the main looper and prints each state the manager entered, as its
     * log tells them.
     */
    private JalverexWebRTCSessionState runMainLooper() {
        shadowOf(Looper.getMainLooper()).idle();
        // ShadowLog keeps every item, so the logged index carries across calls and each entry is
        // printed once. For example, with 3 items read earlier and 5 now, only items 3 and 4
        // print.
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("JalverexRTC");
        for (; logged < log.size(); logged++) {
            if (log.get(logged).msg.startsWith("onStateEntry -> ")) {
                System.out.println("state " + log.get(logged).msg.substring("onStateEntry -> ".length()));
            }
        }
        // The state is read after idling, so it reflects all work queued so far.
        return JalverexWebRTCManager2.manager().getState();
    }
}
