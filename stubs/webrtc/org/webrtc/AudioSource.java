// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose engine is native Android code that cannot load
// on the JVM: the local microphone source.
package org.webrtc;

public class AudioSource {
    AudioSource() {
    }
}
