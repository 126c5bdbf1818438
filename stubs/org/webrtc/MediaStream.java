package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a stream of tracks. */
public class MediaStream {
}
