// Stand-in for org.webrtc (io.github.webrtc-sdk:android), whose engine is native Android code that cannot load
// on the JVM: one peer connection. It writes plain SDP for its audio tracks, gathers one loopback host candidate once its local
// description is set, and reports CONNECTED once both descriptions are set and a remote candidate is added.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerConnection {

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);

        void onIceCandidate(IceCandidate candidate);
    }

    public static class IceServer {
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private final PeerConnectionFactory factory;
    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private final Random random = new Random();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private int remoteCandidates = 0;
    private IceConnectionState iceConnectionState = IceConnectionState.NEW;

    PeerConnection(PeerConnectionFactory factory, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public synchronized RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        // This stub ignores streamIds and writes "-" as the stream id in the msid line of the SDP,
        // whereas the real library writes the stream ids given here.
        tracks.add(track);
        return new RtpSender();
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signalingThread.execute(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp())));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signalingThread.execute(() -> {
            SessionDescription remote;
            synchronized (this) {
                remote = remoteDescription;
            }
            if (remote == null || remote.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription with an offer.");
            } else {
                sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp()));
            }
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.signalingThread.execute(() -> {
            synchronized (this) {
                localDescription = sdp;
            }
            sdpObserver.onSetSuccess();
            observer.onIceCandidate(new IceCandidate("0", 0,
                    "candidate:1 1 udp 2122260223 127.0.0.1 " + (50000 + random.nextInt(10000)) + " typ host"));
            checkConnected();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        factory.signalingThread.execute(() -> {
            synchronized (this) {
                remoteDescription = sdp;
            }
            // This stub accepts any description in any state and always calls onSetSuccess, so an
            // answer with no local offer is taken; the real library reports such calls, and
            // malformed SDP, through onSetFailure.
            sdpObserver.onSetSuccess();
            checkConnected();
        });
    }

    /**
     * Runs on the signaling thread after the operations already asked for, and answers false while
     * no remote description is set, as in the real library.
     */
    public boolean addIceCandidate(IceCandidate candidate) {
        try {
            return factory.signalingThread.submit(() -> {
                synchronized (this) {
                    if (remoteDescription == null || iceConnectionState == IceConnectionState.CLOSED) {
                        return false;
                    }
                    remoteCandidates++;
                }
                checkConnected();
                return true;
            }).get();
        } catch (Exception e) {
            return false;
        }
    }

    public synchronized void close() {
        iceConnectionState = IceConnectionState.CLOSED;
    }

    private void checkConnected() {
        synchronized (this) {
            if (localDescription == null || remoteDescription == null || remoteCandidates == 0
                    || iceConnectionState != IceConnectionState.NEW) {
                return;
            }
            // The state goes straight from NEW to CONNECTED here, whereas the real library reports
            // CHECKING first.
            iceConnectionState = IceConnectionState.CONNECTED;
        }
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private synchronized String sdp() {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + Math.abs(random.nextLong()) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
                + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\nc=IN IP4 0.0.0.0\r\na=mid:0\r\na=rtpmap:111 opus/48000/2\r\n");
        sdp.append(tracks.isEmpty() ? "a=recvonly\r\n" : "a=sendrecv\r\n");
        for (MediaStreamTrack track : tracks) {
            sdp.append("a=msid:- ").append(track.id()).append("\r\n");
        }
        return sdp.toString();
    }
}
