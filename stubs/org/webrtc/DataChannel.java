package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a data channel; none is opened here. */
public class DataChannel {
}
