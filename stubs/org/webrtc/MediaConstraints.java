package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: constraints, none of which it reads. */
public class MediaConstraints {
}
