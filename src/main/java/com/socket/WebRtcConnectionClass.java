/*
 * Runs one app-to-app audio call through a single instance that SignallingClient notifies of room
 * and SDP events. connectToSocket registers it as the listener and supplies the application
 * context that createPeerConnection needs to build the factory. The emit methods set static flags
 * that mark this device as caller or callee. startCall reads that flag, so only the caller makes
 * an offer, and signallingClient.isStarted keeps it to one offer. Whichever event comes first
 * creates the peer connection and local audio track lazily. hangup tears them down, closes the
 * socket and reports to the screen.
 */
package com.socket;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.galsavik.jiogte_2.MainActivity;
import com.model.ResidentData;
import com.service.CallerService;
import com.service.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

import java.util.ArrayList;
import java.util.Collections;

/**
 * The app-to-app audio call: joins SignallingClient's events to one peer connection. The caller
 * offers once the other side has joined; the callee answers the offer; candidates go both ways
 * over messageRoom.
 */
public class WebRtcConnectionClass implements SignallingClient.SignalingInterface {
    private static final String TAG = "AppToApp WebRtc";
    /**
     * Created on first request. Its fields, such as isMuted, live on between calls until hangup
     * resets them.
     */
    private static WebRtcConnectionClass instance;

    private final SignallingClient signallingClient = SignallingClient.getInstance();
    private Context context;
    private MainActivity activity;
    private PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private AudioTrack localAudioTrack;
    /**
     * Kept apart from the track, so a mute set before the call starts is applied when
     * createPeerConnection builds the track.
     */
    private boolean isMuted = false;

    public static WebRtcConnectionClass getWebRtcConnectionClassInstance() {
        if (instance == null) {
            instance = new WebRtcConnectionClass();
        }
        return instance;
    }

    public void connectToSocket(Context context, ResidentData residentData, MainActivity activity) {
        // The application context is kept rather than the one passed in, and it later initializes
        // PeerConnectionFactory.
        this.context = context.getApplicationContext();
        this.activity = activity;
        // The token is set before the listener is registered, so the socket the client opens can
        // carry it.
        signallingClient.aToken = residentData.getToken();
        signallingClient.initSignalingInterface(this);
    }

    public void emitCreateStatement(ResidentData data) {
        // Both flags are static and are read later by startCall and CallerService, so they must be
        // set before the create event goes out.
        SignallingClient.isFromOutgoingCall = true;
        CallerService.isFromOutCallActivity = true;
        signallingClient.emitCreateStatement(data);
    }

    public void emitJoinStatement(ResidentData data) {
        SignallingClient.isFromOutgoingCall = false;
        CallerService.isFromOutCallActivity = false;
        MyFirebaseMessagingService.isCallJoin = true;
        signallingClient.emitJoinStatement(data);
    }

    public void emitDeclineCall(ResidentData data) {
        // A decline can arrive from a notification before connectToSocket has run, so the token is
        // taken from the data itself.
        signallingClient.aToken = data.getToken();
        signallingClient.emitDeclineCall(data);
    }

    public void emitHangupCall(ResidentData data) {
        // The bye goes out before the local teardown, because hangup closes the signalling client.
        signallingClient.emitByeStatement(data);
        hangup("");
    }

    /** Switches the microphone off or on again; answers whether it is now muted. */
    public boolean muteCall() {
        // The flag flips even with no track yet. From unmuted, the first call answers true and the
        // second answers false.
        isMuted = !isMuted;
        if (localAudioTrack != null) {
            localAudioTrack.setEnabled(!isMuted);
        }
        return isMuted;
    }

    /** Switches the speaker on or off; answers whether it is now on. */
    public boolean onSpeaker() {
        AudioManager audioManager = (AudioManager) MainActivity.Companion.applicationContext().getSystemService(Context.AUDIO_SERVICE);
        // The new state is read back from AudioManager rather than computed, so the answer
        // reflects what the system actually applied.
        audioManager.setSpeakerphoneOn(!audioManager.isSpeakerphoneOn());
        return audioManager.isSpeakerphoneOn();
    }

    /** Ends the call here: the peer connection and the socket close, and Dart is told why. */
    public void hangup(String message) {
        Log.d(TAG, "hangup " + message);
        // The connection is nulled after closing, so a later event builds a fresh one and
        // onAnswerReceived and onIceCandidateReceived ignore late messages.
        if (peerConnection != null) {
            peerConnection.close();
            peerConnection = null;
        }
        localAudioTrack = null;
        isMuted = false;
        signallingClient.close();
        // An empty message skips the toast. emitHangupCall passes "", so only hangupScreen("") is
        // reported.
        if (!message.isEmpty() && activity != null) {
            activity.showToast(message);
        }
        MainActivity.hangupScreen(message);
    }

    @Override
    public void onRemoteHangUp(String msg) {
        hangup(msg);
    }

    @Override
    public void onOfferReceived(JSONObject data) {
        // On the callee the connection may already exist from onJoinedRoom, and
        // createPeerConnection then returns early.
        createPeerConnection();
        // A local copy keeps the callbacks on this connection even if hangup clears the field
        // meanwhile.
        PeerConnection connection = peerConnection;
        connection.setRemoteDescription(new SdpAdapter(), new SessionDescription(SessionDescription.Type.OFFER, data.optString("sdp")));
        // The answer can only be created after the remote offer is set, which is why it follows
        // setRemoteDescription.
        connection.createAnswer(sendWhenCreated(connection), new MediaConstraints());
    }

    @Override
    public void onAnswerReceived(JSONObject data) {
        if (peerConnection != null) {
            peerConnection.setRemoteDescription(new SdpAdapter(), new SessionDescription(SessionDescription.Type.ANSWER, data.optString("sdp")));
        }
    }

    @Override
    public void onIceCandidateReceived(JSONObject data) {
        if (peerConnection != null) {
            // "id" becomes the media stream id and "label" the m-line index, with optInt giving 0
            // when the label is absent.
            peerConnection.addIceCandidate(new IceCandidate(data.optString("id"), data.optInt("label"), data.optString("candidate")));
        }
    }

    @Override
    public void onTryToStart() {
        startCall();
    }

    @Override
    public void onCreatedRoom() {
        // The caller builds its connection when the room exists, but offers only once a peer
        // joins.
        createPeerConnection();
    }

    @Override
    public void onJoinedRoom() {
        createPeerConnection();
        // Marks the callee as started. startCall would return early for the callee anyway, because
        // isFromOutgoingCall is false.
        signallingClient.isStarted = true;
    }

    @Override
    public void onNewPeerJoined() {
        startCall();
    }

    /** The caller offers once; the callee waits for the offer. */
    private void startCall() {
        // A caller with isStarted false goes on to offer. A second onNewPeerJoined or onTryToStart
        // finds isStarted true and returns, and a callee always returns here.
        if (!SignallingClient.isFromOutgoingCall || signallingClient.isStarted) {
            return;
        }
        createPeerConnection();
        signallingClient.isStarted = true;
        PeerConnection connection = peerConnection;
        connection.createOffer(sendWhenCreated(connection), new MediaConstraints());
    }

    /** Sets a created offer or answer as the local description and sends it to the other side. */
    private SdpObserver sendWhenCreated(PeerConnection connection) {
        // Serves both offers and answers. The description is sent without waiting for
        // setLocalDescription to succeed.
        return new SdpAdapter() {
            @Override
            public void onCreateSuccess(SessionDescription sdp) {
                connection.setLocalDescription(new SdpAdapter(), sdp);
                signallingClient.emitMessage(sdp);
            }
        };
    }

    /**
     * synchronized, so two events that arrive together still build only one connection and one
     * track.
     */
    private synchronized void createPeerConnection() {
        if (peerConnection != null) {
            return;
        }
        // The factory is kept after hangup, so initialize runs only for the first call of this
        // instance.
        if (peerConnectionFactory == null) {
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
            peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
        }
        // Each new connection gets a fresh audio track, which takes over the current mute state.
        localAudioTrack = peerConnectionFactory.createAudioTrack("ARDAMSa0", peerConnectionFactory.createAudioSource(new MediaConstraints()));
        localAudioTrack.setEnabled(!isMuted);
        // An empty server list configures no STUN or TURN servers. Only candidates from the
        // device's own network interfaces are gathered.
        peerConnection = peerConnectionFactory.createPeerConnection(new PeerConnection.RTCConfiguration(new ArrayList<>()), new PeerConnection.Observer() {
            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
                Log.d(TAG, "ice connection " + newState);
                // Only CONNECTED starts the screen's timer. Other states are just logged.
                if (newState == PeerConnection.IceConnectionState.CONNECTED && activity != null) {
                    activity.startTimer("connected");
                }
            }

            @Override
            public void onIceCandidate(IceCandidate candidate) {
                // Each local candidate is forwarded as soon as it is found, with no batching.
                signallingClient.emitIceCandidate(candidate);
            }
        });
        peerConnection.addTrack(localAudioTrack, Collections.singletonList("ARDAMS"));
    }

    /**
     * Base observer with empty success callbacks that only logs failures. sendWhenCreated
     * overrides onCreateSuccess.
     */
    private static class SdpAdapter implements SdpObserver {
        @Override
        public void onCreateSuccess(SessionDescription sdp) {
        }

        @Override
        public void onSetSuccess() {
        }

        @Override
        public void onCreateFailure(String error) {
            Log.e(TAG, "create sdp failed " + error);
        }

        @Override
        public void onSetFailure(String error) {
            Log.e(TAG, "set sdp failed " + error);
        }
    }
}
