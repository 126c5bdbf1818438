package org.webrtc;

import java.util.ArrayList;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: a video track, keeping the sinks it would render to. */
public class VideoTrack extends MediaStreamTrack {
    private final ArrayList<VideoSink> sinks = new ArrayList<>();

    VideoTrack() {
        super(VIDEO_TRACK_KIND);
    }

    /**
     * Only records the sink, so no frame ever reaches it, unlike org.webrtc.
     */
    public void addSink(VideoSink sink) {
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }
}
