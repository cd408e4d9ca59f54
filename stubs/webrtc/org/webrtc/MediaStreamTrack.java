// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose engine is native Android code that cannot load
// on the JVM: a media track that can be switched off, as muting does.
package org.webrtc;

public class MediaStreamTrack {
    private final String id;
    private volatile boolean enabled = true;

    MediaStreamTrack(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }
}
