package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: the video encoders. */
public class DefaultVideoEncoderFactory {
    /**
     * Ignores the context and both flags, which org.webrtc uses to pick hardware encoders.
     */
    public DefaultVideoEncoderFactory(EglBase.Context eglContext, boolean enableIntelVp8Encoder, boolean enableH264HighProfile) {
    }
}
