package org.webrtc;

/** Stand-in for Android's org.webrtc, a native media engine that does not load on a JVM: the EGL context that capture, codecs and renderers share. */
public interface EglBase {
    interface Context {
    }

    /**
     * Makes an empty context with no EGL display behind it, whereas org.webrtc creates a native
     * EGL context that must be released.
     */
    static EglBase create() {
        final Context context = new Context() {
        };
        return new EglBase() {
            @Override
            public Context getEglBaseContext() {
                return context;
            }
        };
    }

    Context getEglBaseContext();
}
