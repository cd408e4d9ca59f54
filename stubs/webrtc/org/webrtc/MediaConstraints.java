// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose engine is native Android code that cannot load
// on the JVM: constraints on media; this build sets none.
package org.webrtc;

public class MediaConstraints {
}
