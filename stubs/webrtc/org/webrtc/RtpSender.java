// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose engine is native Android code that cannot load
// on the JVM: what addTrack hands back for a sending track.
package org.webrtc;

public class RtpSender {
    RtpSender() {
    }
}
