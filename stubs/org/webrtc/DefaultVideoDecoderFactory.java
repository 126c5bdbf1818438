package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: the video decoders. */
public class DefaultVideoDecoderFactory {
    /**
     * Ignores the EGL context, which org.webrtc uses for hardware decoders.
     */
    public DefaultVideoDecoderFactory(EglBase.Context eglContext) {
    }
}
