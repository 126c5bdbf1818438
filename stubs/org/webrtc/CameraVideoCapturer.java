package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a camera capturer. */
public interface CameraVideoCapturer extends VideoCapturer {
    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);
        void onCameraSwitchError(String errorDescription);
    }

    /**
     * Declares none of the camera event callbacks that org.webrtc's handler has.
     */
    interface CameraEventsHandler {
    }

    void switchCamera(CameraSwitchHandler switchHandler);
}
