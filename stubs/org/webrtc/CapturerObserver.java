package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: what a capturer hands its frames to; no frame is captured here. */
public interface CapturerObserver {
}
