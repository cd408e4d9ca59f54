/*
 * Runs the signalling side of a one-to-one WebRTC call over a single Socket.IO websocket, kept in
 * one lazily created shared instance. connectToSocket sets the app-wide HTTPS defaults to platform
 * certificate checks, opens the socket with the current token as a header and registers every
 * event handler through emitEventMethod. Incoming room, error, hang-up and SDP/ICE events are
 * turned into calls on the registered SignalingInterface. Outgoing create, join, bye and decline
 * events carry call, user, flat and society ids, and SDP and ICE data go out as JSON strings on
 * "messageRoom" addressed to roomName. The aToken, roomName, sendOne, isDecline and isStarted
 * fields are state shared between the emit methods and the handlers.
 */
package com.socket;

import android.util.Log;

import com.api.GetApiUrl;
import com.model.ResidentData;
import com.service.MyFirebaseMessagingService;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignallingClient {
    /**
     * Shared instance created on first getInstance call; setRoomName writes through it rather than
     * through this.
     */
    private static SignallingClient instance;
    /**
     * Call id of the current call, set by emitCreateStatement or emitJoinStatement, used as the
     * room argument of every messageRoom emit and as callId in bye.
     */
    public String roomName = null;
    private Socket socket;
    /**
     * Connection-phase flags, all reset by close; isStarted gates whether incoming answers and
     * candidates are passed on.
     */
    boolean isJoined = false;
    boolean isCreated = false;
    boolean isStarted = false;
    String logTag = "AppTOApp SignallingClient";
    /**
     * Read only when a new socket is built, so a token set after connecting takes effect on the
     * next new socket, not the current one.
     */
    public String aToken = "";
    private ResidentData data;
    private SignalingInterface callback;
    /**
     * Static, so it applies to every call until changed; it picks which branch onRoomJoined takes.
     */
    public static boolean isFromOutgoingCall = true;

    public interface SignalingInterface {
        void onRemoteHangUp(String msg);

        void onOfferReceived(JSONObject data);

        void onAnswerReceived(JSONObject data);

        void onIceCandidateReceived(JSONObject data);

        void onTryToStart();

        void onCreatedRoom();

        void onJoinedRoom();

        void onNewPeerJoined();
    }

    /**
     * Writes to the static instance, which is the same object as this when the client is obtained
     * through getInstance.
     */
    public void setRoomName(String room) {
        Log.e("SignallingClient ---: ", "RoomId " + room);
        instance.roomName = room;
    }

    /**
     * Dropping the socket reference makes the next connectToSocket build a fresh socket with fresh
     * listeners; callback, roomName, aToken and isDecline are left as they are.
     */
    public void close() {
        Log.d(logTag, "close");
        isJoined = false;
        isCreated = false;
        isStarted = false;
        if (socket != null) {
            socket.disconnect();
            socket.close();
            socket = null;
        }
    }

    /**
     * Stores the callback before connecting so events arriving on the new socket can reach it.
     */
    public void init(SignalingInterface signalingInterface) {
        this.callback = signalingInterface;
        connectToSocket();
    }

    /**
     * Keeps the call data and raises isDecline first, so that if the socket is not connected
     * onConnect can rebuild and send the same decline payload once the new connection opens.
     */
    public void emitDeclineCall(ResidentData data) {
        try {
            this.data = data;
            isDecline = true;
            JSONObject object = new JSONObject();
            object.put("callId", data.getCallId());
            object.put("type_int", 1);
            object.put("userId", data.getUserId());
            // flatId is left out of the payload when it is the empty string.
            if (!"".equalsIgnoreCase(data.getFlatId()))
                object.put("flatId", data.getFlatId());
            object.put("societyId", data.getSocietyId());
            if (socket != null && socket.connected()) {
                Log.d(logTag, "emitDeclineCall() called with: event = [decline] from caller=" + isFromOutgoingCall + ", message = [" + object.toString() + "]");
                socket.emit("decline", object);
                // Cleared after a direct send so a later connect does not send the decline a
                // second time.
                isDecline = false;
            } else {
                // the decline is sent from onConnect once the socket is connected
                connectToSocket();
            }
        } catch (Exception e) {
            Log.e(logTag, "emitDeclineCall() error " + e.getLocalizedMessage());
        }
    }


    private void onLog(Object[] args) {
        Log.d(logTag, "log call() called with: args = [" + Arrays.toString(args) + "]");
    }

    /**
     * The static flag on the messaging service is set even when no callback is registered.
     */
    private void onBye(Object[] args) {
        Log.d(logTag, "bye call() called with: args = [" + Arrays.toString(args) + "]");
        if (callback != null) {
            callback.onRemoteHangUp("Call disconnected");
        }
        MyFirebaseMessagingService.isBye = true;
    }

    private void onDeclined(Object[] args) {
        Log.d(logTag, "declined call() called with: args = [" + Arrays.toString(args) + "]");
    }

    private void onMessage(Object[] args) {
        gotMessage("message", args);
    }

    private void onMessageRoom(Object[] args) {
        gotMessage("messageRoom", args);
    }

    /**
     * On the calling side a join means the other party arrived, so it reports a new peer and sends
     * "got user media", which the far side's gotMessage turns into onTryToStart; on the receiving
     * side it only reports onJoinedRoom.
     */
    private void onRoomJoined(Object[] args) {
        if (isFromOutgoingCall) {
            isJoined = true;
            if (callback != null) {
                callback.onNewPeerJoined();
            }
            emitMessage("got user media");
            Log.d(logTag, "roomJoined caller called with: args = [" + Arrays.toString(args) + "]");
        } else {
            Log.d(logTag, "roomJoined Receiver called with: args = [" + Arrays.toString(args) + "]");
            isJoined = true;
            if (callback != null) {
                Log.d(logTag, "not null callback");
                callback.onJoinedRoom();
            }
        }

    }

    /**
     * Same peer-joined handling as the caller branch of onRoomJoined, but it sends no "got user
     * media" message.
     */
    private void onReceiverJoined(Object[] args) {
        receiverJoined = true;
        isJoined = true;
        if (callback != null) {
            callback.onNewPeerJoined();
        }
        Log.d(logTag, "receiverJoined caller called with: args = [" + Arrays.toString(args) + "]");

    }

    private void onFull(Object[] args) {
        Log.d(logTag, "full call() called with: args = [" + Arrays.toString(args) + "]");
    }

    /**
     * Handled the same way as "created"; both events lead to onCreatedRoom.
     */
    private void onRoomCreated(Object[] args) {
        Log.d(logTag, "roomCreated call() called with: args = [" + Arrays.toString(args) + "]");
        isCreated = true;
        if (callback != null) {
            callback.onCreatedRoom();
        }
    }

    private void onCreated(Object[] args) {
        Log.d(logTag, "created call() called with: args = [" + Arrays.toString(args) + "]");
        isCreated = true;
        if (callback != null) {
            callback.onCreatedRoom();
        }
    }

    /**
     * The payload is read as a String; an empty string is ignored, text containing "{" is parsed
     * as JSON and its "message" field is used, and anything else is passed on as it is. Example:
     * {"message":"Room full"} reaches onRemoteHangUp as "Room full", and unparseable text with a
     * brace becomes "something wrong".
     */
    private void onError(Object[] args) {
        Log.d(logTag, "error called with: args = [" + Arrays.toString(args) + "]");
        String data = (String) args[0];
        if (!data.equalsIgnoreCase("")) {
            if (data.contains("{")) {
                try {
                    JSONObject jsonObject = new JSONObject(data);
                    data = jsonObject.getString("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                    data = "something wrong";
                }
            }
            if (callback != null) {
                callback.onRemoteHangUp(data);
            }
        }
    }

    private void onDisconnect(Object[] args) {
        Log.d(logTag, "EVENT_DISCONNECT called with: args = [" + Arrays.toString(args) + "]");
    }

    /**
     * Sends any decline queued by emitDeclineCall while the socket was down, building the payload
     * from the stored data the same way emitDeclineCall does.
     */
    private void onConnect(Object[] args) {
        Log.d(logTag, "EVENT_CONNECT called with: args = [" + Arrays.toString(args) + "]");
        if (isDecline) {
            try {
                JSONObject object = new JSONObject();
                object.put("callId", data.getCallId());
                object.put("type_int", 1);
                object.put("userId", data.getUserId());
                if (!"".equalsIgnoreCase(data.getFlatId()))
                    object.put("flatId", data.getFlatId());
                object.put("societyId", data.getSocietyId());
                Log.d(logTag, "emitDeclineCall() called with: event = [decline] from caller=" + isFromOutgoingCall + ", message = [" + data.toString() + "]");
                socket.emit("decline", object);

            } catch (Exception e) {
            }
            // Cleared even if building or sending failed, so a queued decline is tried on at most
            // one connect.
            isDecline = false;
        }
    }

    private void onConnectError(Object[] args) {
        Log.e(logTag, "EVENT_CONNECT_ERROR called with: args = [" + Arrays.toString(args) + "] ");
    }

    /**
     * Same message extraction as onError, but nothing is parsed unless a callback is registered.
     */
    private void onDecline(Object[] args) {
        Log.d(logTag, "decline call() called with: args = [" + Arrays.toString(args) + "]");

        if (callback != null) {
            String data = (String) args[0];

            if (!data.equalsIgnoreCase("")) {
                if (data.contains("{")) {
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        data = jsonObject.getString("message");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        data = "something wrong";
                    }
                }
                callback.onRemoteHangUp(data);

            }
        }
    }

    /**
     * Set by emitDeclineCall and cleared once the decline is sent directly or replayed in
     * onConnect.
     */
    public boolean isDecline = false;

    /**
     * Handles both payload forms the server can deliver: a JSONObject is dispatched on its "type"
     * directly, a String is either a control word or JSON text dispatched the same way. Offers are
     * always passed on, answers and candidates only while isStarted is true, and other types are
     * ignored.
     */
    private void gotMessage(String event, Object[] args) {
        Log.d(logTag, event + " call() called with: args = [" + Arrays.toString(args) + "]");

        if (args[0] instanceof JSONObject) {
            try {
                JSONObject data = (JSONObject) args[0];


                Log.d(logTag, "messageRoom Json Received :: " + data.toString());

                String type = data.getString("type");
                if (type.equalsIgnoreCase("offer")) {
                    if (callback != null) {
                        callback.onOfferReceived(data);
                    }
                } else if (type.equalsIgnoreCase("answer") && isStarted) {
                    if (callback != null) {
                        callback.onAnswerReceived(data);
                    }
                } else if (type.equalsIgnoreCase("candidate") && isStarted) {
                    if (callback != null) {
                        callback.onIceCandidateReceived(data);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (args[0] instanceof String) {
            String data = (String) args[0];
            // "got user media" is the text the caller sends from onRoomJoined, and it starts
            // negotiation on this side.
            if (data.equalsIgnoreCase("got user media")) {
                if (callback != null) {
                    callback.onTryToStart();
                }
            } else if (data.equalsIgnoreCase("bye")) {
                if (callback != null) {
                    callback.onRemoteHangUp("");
                }
            } else if (data.equalsIgnoreCase("")) {
                //ignoring blank data
            } else {
                try {
                    Log.d(logTag, "data:: " + data);
                    JSONObject message = new JSONObject(data);
                    String type = message.getString("type");
                    if (type.equalsIgnoreCase("offer")) {
                        if (callback != null) {
                            callback.onOfferReceived(message);
                        }
                    } else if (type.equalsIgnoreCase("answer") && isStarted) {
                        if (callback != null) {
                            callback.onAnswerReceived(message);
                        }
                    } else if (type.equalsIgnoreCase("candidate") && isStarted) {
                        if (callback != null) {
                            callback.onIceCandidateReceived(message);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    /**
     * Sends a plain text message to the current room; it needs a socket to exist.
     */
    public void emitMessage(String message) {
        Log.d(logTag, "emitMessage() called with: messageRoom = [" + message + "]");
        socket.emit("messageRoom", roomName, message);
    }

    /**
     * Sends the SDP as JSON text with "type" set to the canonical form, such as "offer" or
     * "answer", so the far side's gotMessage parses it in its String branch and dispatches on that
     * type.
     */
    public void emitMessage(SessionDescription message) {
        try {
            Log.d(logTag, "emitMessage() called with: SessionDescription messageRoom = [" + message.toString() + "]");
            JSONObject obj = new JSONObject();
            obj.put("type", message.type.canonicalForm());
            obj.put("sdp", message.description);
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }


            Log.d("emitMessagess", obj.toString());

            socket.emit("messageRoom", roomName, obj.toString());
            Log.d(logTag, "message.type.canonicalForm() === " + message.type.canonicalForm());
        } catch (JSONException e) {
            Log.e(logTag, "emitMessage() error " + e.getLocalizedMessage());
        }

    }

    /**
     * Serialises the candidate with type "candidate" so the far side's gotMessage routes it to
     * onIceCandidateReceived once its isStarted is true; nothing is sent while there is no socket.
     */
    public void emitIceCandidate(IceCandidate iceCandidate) {
        try {
            JSONObject object = new JSONObject();
            object.put("type", "candidate");
            object.put("label", iceCandidate.sdpMLineIndex);
            object.put("id", iceCandidate.sdpMid);
            object.put("candidate", iceCandidate.sdp);
            Log.d(logTag, "emitIceCandidate() event called messageRoom");
            if (socket != null)
                socket.emit("messageRoom", roomName, object.toString());
        } catch (Exception e) {
            Log.e(logTag, "emitIceCandidate() error " + e.getLocalizedMessage());
        }

    }

    /**
     * Joining side: sets room and token and sets sendOne, which makes a later emitByeStatement
     * send type_int 1.
     */
    public void emitJoinStatement(ResidentData data) {

        setRoomName(data.getCallId());
        aToken = data.getToken();
        sendOne = true;
        try {
            JSONObject object = new JSONObject();
            object.put("callId", data.getCallId());
            object.put("initiatorUserId", data.getInitiatorUserId());
            object.put("initiatorFlatId", data.getInitiatorFlatId());
            object.put("flatId", data.getFlatId());
            object.put("societyId", data.getSocietyId());
            Log.d(logTag, "emitInitStatement() called with: event = [join], message = [" + object.toString() + "]");
            // The new token is not applied to this already-open socket; the join goes out on the
            // existing connection.
            socket.emit("join", object);
        } catch (Exception e) {
            Log.e(logTag, "emitJoinStatement() error " + e.getLocalizedMessage());
        }
    }

    /**
     * true after emitJoinStatement and false after emitCreateStatement; it starts false, so a bye
     * before either sends type_int 2.
     */
    public boolean sendOne = false;

    /**
     * Binds every server event to its handler on the current socket; each call adds another set of
     * listeners, so it should run once per socket, as connectToSocket does right after building
     * one.
     */
    public void emitEventMethod() {
        try {
            Log.d(logTag, "init() called");

            socket.on("connect_error", args -> onConnectError(args));
            socket.on("connect", args -> onConnect(args));
            socket.on("disconnect", args -> onDisconnect(args));
            socket.on("error", args -> onError(args));
            socket.on("created", args -> onCreated(args));
            socket.on("roomCreated", args -> onRoomCreated(args));
            socket.on("full", args -> onFull(args));
            socket.on("receiverJoined", args -> onReceiverJoined(args));

            socket.on("roomJoined", args -> onRoomJoined(args));
            socket.on("log", args -> onLog(args));
            socket.on("bye", args -> onBye(args));
            socket.on("decline", args -> onDecline(args));
            socket.on("declined", args -> onDeclined(args));
            socket.on("message", args -> onMessage(args));
            socket.on("messageRoom", args -> onMessageRoom(args));


        } catch (Exception e) {
            Log.e(logTag, "error emitEventMethod::" + e.getLocalizedMessage());

        }
    }

    /**
     * Captured when the class loads, before usePlatformCertificateChecking replaces the default,
     * so the installed verifier delegates to the platform's own verifier rather than to itself.
     */
    private static final HostnameVerifier PLATFORM_HOSTNAME_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    /** Sets the app-wide HTTPS checks to the platform's: a trusted certificate chain that names the host. */
    private static void usePlatformCertificateChecking() {
        // A TrustManagerFactory initialised with a null KeyStore uses the platform's default trust
        // store; if it cannot be created, the method returns and the HTTPS defaults are left
        // unchanged.
        X509TrustManager platformTrust;
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            platformTrust = (X509TrustManager) factory.getTrustManagers()[0];
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            e.printStackTrace();
            return;
        }
        // Wrapper whose three methods each forward to the platform trust manager, so its accepted
        // issuers and trust decisions are the platform's.
        TrustManager[] platformCerts = new TrustManager[]{
                new X509TrustManager() {
                    public X509Certificate[] getAcceptedIssuers() {
                        return platformTrust.getAcceptedIssuers();
                    }

                    @Override
                    public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                        platformTrust.checkClientTrusted(arg0, arg1);
                    }

                    @Override
                    public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {
                        platformTrust.checkServerTrusted(arg0, arg1);
                    }
                }
        };

        try {
            HttpsURLConnection.setDefaultHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String arg0, SSLSession arg1) {
                    return PLATFORM_HOSTNAME_VERIFIER.verify(arg0, arg1);
                }
            });

            // No key managers are given, so no client certificate is offered; the resulting socket
            // factory becomes the default for every later HttpsURLConnection in the process.
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, platformCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Lazily creates the one shared client; the rest of the class assumes callers use this instead
     * of new.
     */
    public static SignallingClient getInstance() {
        if (instance == null) {
            instance = new SignallingClient();
        }
        return instance;
    }

    /**
     * callId comes from roomName, not from data, so the bye names whichever call was last created
     * or joined; type_int is 1 after a join and 2 after a create.
     */
    public void emitByeStatement(ResidentData data) {
        try {
            JSONObject object = new JSONObject();
            object.put("callId", roomName);
            object.put("type_int", sendOne ? 1 : 2);
            object.put("userId", data.getUserId());
            if (!"".equalsIgnoreCase(data.getFlatId()))
                object.put("flatId", data.getFlatId());
            object.put("societyId", data.getSocietyId());
            Log.d(logTag, "emitByeStatement() called with: event = [bye] from caller=" + isFromOutgoingCall + ", message = [" + object.toString() + "]");
            socket.emit("bye", object);
        } catch (Exception e) {
            Log.e(logTag, "emitByeStatement() error " + e.getLocalizedMessage());

        }
    }

    private boolean receiverJoined = false;

    /**
     * Creating side: sets room and token, clears sendOne and always sends type_int 2.
     */
    public void emitCreateStatement(ResidentData data) {
        setRoomName(data.getCallId());
        aToken = data.getToken();
        sendOne = false;
        try {
            JSONObject object = new JSONObject();
            object.put("callId", data.getCallId());
            object.put("type_int", 2);
            // profile_pic is sent when a picture is present or the nonce is empty; otherwise the
            // nonce is sent instead, and never both.
            if (data.getProfilepic() != null || data.getNonce().isEmpty()) {
                object.put("profile_pic", data.getProfilepic());
            } else {
                object.put("nonce", data.getNonce());
            }
            object.put("userId", data.getUserId());
            object.put("flatId", data.getFlatId());
            object.put("societyId", data.getSocietyId());
            Log.d(logTag, "emitInitStatement() called with: event = [create], message = [" + object.toString() + "]");
            socket.emit("create", object);
        } catch (Exception e) {
            Log.d("signalingClient", "error");
        }
    }

    /**
     * Does nothing while a connected socket exists. Otherwise it resets the HTTPS defaults, builds
     * websocket-only options on the "/app-to-app-call" path with the current aToken as the "token"
     * header, closes any old socket so it stops delivering events, then connects and binds the
     * handlers.
     */
    public void connectToSocket() {
        try {
            if (socket == null || !socket.connected()) {
                Log.d(logTag, "connectToSocket()::");
                usePlatformCertificateChecking();
                IO.Options options = IO.Options.builder()
                        .setTransports(new String[]{"websocket"})
                        .setPath("/app-to-app-call")
                        .setExtraHeaders(Collections.singletonMap("token", Collections.singletonList(aToken)))
                        .build();
                Log.d("Jordan", "Before connection");
                if (socket != null) {
                    socket.close();
                }
                socket = IO.socket(GetApiUrl.SOCKET_URL, options);
                Log.d("Jordan", "After connection");
                socket.connect();
                emitEventMethod();
            }
        } catch (Exception e) {
            Log.e(logTag, "connectToSocket() error " + e.getLocalizedMessage());

        }
    }


    /**
     * Unlike init, this reconnects only when there is no socket at all, so an existing but
     * disconnected socket is kept as it is.
     */
    public void initSignalingInterface(SignalingInterface callback) {
        this.callback = callback;
        Log.d(logTag, "initSignalingInterface");
        if (socket == null) {
            connectToSocket();
        }
    }
}
