package org.webrtc;

import android.content.Context;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: the device's cameras, here one back ("0") and one front ("1"), opened by no hardware. */
public class Camera2Enumerator {
    public Camera2Enumerator(Context context) {
    }

    /**
     * Always names a fixed back "0" and front "1", whereas org.webrtc lists the device's real
     * Camera2 cameras.
     */
    public String[] getDeviceNames() {
        return new String[]{"0", "1"};
    }

    public boolean isFrontFacing(String deviceName) {
        return "1".equals(deviceName);
    }

    public CameraVideoCapturer createCapturer(final String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        return new CameraVideoCapturer() {
            private String camera = deviceName;

            @Override
            public void initialize(SurfaceTextureHelper surfaceTextureHelper, Context context, CapturerObserver capturerObserver) {
            }

            @Override
            public void startCapture(int width, int height, int framerate) {
            }

            @Override
            public void stopCapture() {
            }

            @Override
            public void dispose() {
            }

            @Override
            public boolean isScreencast() {
                return false;
            }

            // Flips between the two names at once on the calling thread and never calls
            // onCameraSwitchError; org.webrtc switches asynchronously on its camera thread.
            @Override
            public void switchCamera(CameraSwitchHandler switchHandler) {
                camera = isFrontFacing(camera) ? "0" : "1";
                switchHandler.onCameraSwitchDone(isFrontFacing(camera));
            }
        };
    }
}
