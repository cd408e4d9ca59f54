// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose engine is native Android code that cannot load
// on the JVM: a local audio track.
package org.webrtc;

public class AudioTrack extends MediaStreamTrack {
    AudioTrack(String id) {
        super(id);
    }
}
