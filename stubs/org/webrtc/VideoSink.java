package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: what a video track renders to; no frame is rendered here. */
public interface VideoSink {
}
