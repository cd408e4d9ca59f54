/*
 * Drives the app's call signalling end to end under Robolectric. Each test starts a Node socket.io
 * server through BackendServer, launches MainActivity or the messaging service, and plays Dart by
 * calling native methods through DartMessenger. It then checks both what the server printed and
 * what the app invoked back on Dart. A second socket.io client, phone, plays the other party,
 * recording every event it receives so awaitPhone can poll for it. Setup and teardown close the
 * SignallingClient singleton around each test so no socket or handler carries over.
 */
package com.socket;

import static com.galsavik.jiogte_2.TestSupport.APP_CHANNEL;
import static com.galsavik.jiogte_2.TestSupport.NOTIFICATION_CHANNEL;
import static com.galsavik.jiogte_2.TestSupport.dart;
import static com.galsavik.jiogte_2.TestSupport.inflate;
import static com.galsavik.jiogte_2.TestSupport.last;
import static com.galsavik.jiogte_2.TestSupport.launch;
import static com.galsavik.jiogte_2.TestSupport.methods;
import static com.galsavik.jiogte_2.TestSupport.push;
import static com.galsavik.jiogte_2.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.View;

import com.galsavik.jiogate.R;
import com.galsavik.jiogte_2.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.model.ResidentData;
import com.service.MyFirebaseMessagingService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.socket.client.IO;
import io.socket.client.Socket;

/** The call and response jobs against the backend stand-in, with a second socket.io client as the other phone. */
@RunWith(RobolectricTestRunner.class)
public class CallTest {
    private BackendServer server;
    private Socket phone;
    /**
     * Socket.io callbacks arrive on the client's own threads, so the list is synchronized; each
     * entry is {event name, first argument as text}.
     */
    private final List<Object[]> phoneGot = Collections.synchronizedList(new ArrayList<>());
    private final Application application = RuntimeEnvironment.getApplication();

    @Before
    public void startServer() throws Exception {
        // The singleton and the static flag outlive a single test, so both are reset before a new
        // server starts.
        SignallingClient.getInstance().close();
        MyFirebaseMessagingService.isBye = false;
        server = new BackendServer();
    }

    @After
    public void stop() {
        // phone stays null in tests that never connect a second party.
        if (phone != null) phone.close();
        SignallingClient.getInstance().close();
        server.close();
    }

    /**
     * Takes alternating keys and values, e.g. json("token", "t1") gives {"token":"t1"}; the count
     * must be even or keysAndValues[i + 1] runs past the end.
     */
    private static String json(String... keysAndValues) {
        try {
            JSONObject object = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) object.put(keysAndValues[i], keysAndValues[i + 1]);
            return object.toString();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The other phone: connects with its token and records each event it gets with its first argument. */
    private void connectPhone(String callIdToCreate) {
        // Websocket transport only, on the /app-to-app-call path, identifying itself with a token
        // header.
        phone = IO.socket(java.net.URI.create("http://127.0.0.1:" + server.port()), IO.Options.builder()
                .setTransports(new String[]{"websocket"}).setPath("/app-to-app-call")
                .setExtraHeaders(Collections.singletonMap("token", Collections.singletonList("phone-token"))).build());
        for (String event : new String[]{"created", "receiverJoined", "roomJoined", "messageRoom", "bye", "decline", "error"}) {
            // String.valueOf turns a JSON argument into its text, which awaitPhone searches with
            // contains; events with no argument are kept as an empty string.
            phone.on(event, args -> phoneGot.add(new Object[]{event, args.length > 0 ? String.valueOf(args[0]) : ""}));
        }
        phone.connect();
        // With a call id, the phone creates the room and waits for "created" so the app can join
        // an existing call; with null it only connects.
        if (callIdToCreate != null) {
            phone.emit("create", new JSONObject(Collections.singletonMap("callId", callIdToCreate)));
            awaitPhone("created", "");
        }
    }

    /**
     * Polls through TestSupport.waitFor and returns the first recorded argument of that event
     * containing the text; iteration holds the list's lock as a synchronized list requires.
     */
    private String awaitPhone(String event, String containing) {
        String[] found = new String[1];
        waitFor("phone event " + event, () -> {
            synchronized (phoneGot) {
                for (Object[] got : phoneGot) {
                    if (got[0].equals(event) && ((String) got[1]).contains(containing)) {
                        found[0] = (String) got[1];
                        return true;
                    }
                }
            }
            return false;
        });
        return found[0];
    }

    private void phoneSays(String room, String... keysAndValues) {
        // The room goes first and the message as JSON text second, the same shape the app's
        // messages arrive in.
        phone.emit("messageRoom", room, json(keysAndValues));
    }

    /** The phone sends its candidate and gets the app's; the app then tells Dart the call is connected. */
    private void exchangeCandidatesUntilConnected(String room, MainActivity activity) throws Exception {
        // Sends one host candidate, then expects the app's own candidate back and finally
        // startTimer on the app channel once the connection counts as up.
        phone.emit("messageRoom", room, new JSONObject().put("type", "candidate").put("label", 0).put("id", "0")
                .put("candidate", "candidate:1 1 udp 1 127.0.0.1 40000 typ host").toString());
        awaitPhone("messageRoom", "candidate");
        waitFor("startTimer", () -> last(activity, APP_CHANNEL, "startTimer") != null);
    }

    private void inBackground() {
        // An empty process list means the app is not found running, so pushes take the
        // notification path instead of reaching an open screen.
        shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    @Test
    public void initiateAndHangupEmitCreateAndByeWithTheToken() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        DartMessenger dart = dart(activity);
        dart.callNative(APP_CHANNEL, "socketConnection", json("token", "t1"));
        // socketConnection must open a socket whose connection the server logs with the same
        // token.
        assertEquals("t1", server.await("connection", e -> true).getString("token"));

        dart.callNative(APP_CHANNEL, "initiateCall", json("userId", "u1", "flatId", "NA", "societyId", "s1",
                "token", "t1", "childRequestId", "c1", "nonce", "n1"));
        JSONObject create = server.await("create", e -> true).getJSONObject("data");
        assertEquals("c1", create.getString("callId"));
        // The flatId "NA" given by Dart is expected to arrive as an empty string, with no
        // profile_pic key added.
        assertEquals("", create.getString("flatId"));
        assertEquals("n1", create.getString("nonce"));
        assertFalse(create.has("profile_pic"));

        dart.callNative(APP_CHANNEL, "hangupCall", json("userId", "u1", "flatId", "F1", "societyId", "s1",
                "token", "t1", "childRequestId", "c1"));
        JSONObject bye = server.await("bye", e -> true);
        assertEquals("t1", bye.getString("token"));
        assertEquals("c1", bye.getJSONObject("data").getString("callId"));
        assertEquals("F1", bye.getJSONObject("data").getString("flatId"));
        waitFor("hangup", () -> last(activity, APP_CHANNEL, "apptoapp_hangup") != null);
    }

    @Test
    public void joinOfUnknownCallEndsWithServerMessageAndLaterDeclineAndByeCarryTheirOwnFields() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        DartMessenger dart = dart(activity);
        DartMessenger.Reply reply = dart.callNative(APP_CHANNEL, "joinCall", json("userId", "u2", "flatId", "F2",
                "societyId", "s1", "token", "t2", "childRequestId", "c404", "initiatorUserId", "u9", "initiatorFlatId", "f9"));
        // joinCall answers Dart at once with its method name, before the server has replied to the
        // join.
        assertEquals("joinCall", reply.value);
        JSONObject join = server.await("join", e -> true).getJSONObject("data");
        assertEquals("u9", join.getString("initiatorUserId"));
        assertEquals("f9", join.getString("initiatorFlatId"));
        // c404 was never created, so the server's error text "Call not found" must reach Dart both
        // as the hangup argument and as a toast.
        waitFor("hangup", () -> last(activity, APP_CHANNEL, "apptoapp_hangup") != null);
        assertEquals("Call not found", last(activity, APP_CHANNEL, "apptoapp_hangup").arguments);
        assertEquals("Call not found", last(activity, APP_CHANNEL, "apptoapp_show_toast").arguments);

        dart.callNative(APP_CHANNEL, "declineCall", json("userId", "u2", "flatId", "NA", "societyId", "s1",
                "token", "t2", "childRequestId", "c7"));
        JSONObject decline = server.await("decline", e -> true);
        assertEquals("t2", decline.getString("token"));
        assertEquals("c7", decline.getJSONObject("data").getString("callId"));
        // A decline carries the call id and token but no flatId, unlike bye.
        assertFalse(decline.getJSONObject("data").has("flatId"));

        dart.callNative(APP_CHANNEL, "initiateCall", json("userId", "u2", "flatId", "F2", "societyId", "s1",
                "token", "t2", "childRequestId", "c8"));
        server.await("create", e -> true);
        dart.callNative(APP_CHANNEL, "hangupCall", json("userId", "u2", "flatId", "F2", "societyId", "s1",
                "token", "t2", "childRequestId", "c8"));
        // The bye after the app's own create must carry type_int 2; await returns the first
        // matching bye, which is this one because no other bye occurs in this test.
        assertEquals(2, server.await("bye", e -> true).getJSONObject("data").getInt("type_int"));
    }

    @Test
    public void initRegistersEachHandlerOnce() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        // Sets the token and calls init directly, then joins an unknown call so the server answers
        // with one error.
        SignallingClient.getInstance().aToken = "t6";
        SignallingClient.getInstance().init(WebRtcConnectionClass.getWebRtcConnectionClassInstance());
        SignallingClient.getInstance().emitJoinStatement(new ResidentData("c405", "F6", "s1", "t6", "", "u6"));
        waitFor("hangup", () -> last(activity, APP_CHANNEL, "apptoapp_hangup") != null);
        // The pause leaves time for a duplicate delivery; exactly one apptoapp_hangup must be
        // recorded if each handler is registered once.
        Thread.sleep(500);
        assertEquals(1, methods(activity, APP_CHANNEL).stream().filter("apptoapp_hangup"::equals).count());
    }

    @Test
    public void appAsCallerOffersConnectsAndEndsOnRemoteBye() throws Exception {
        MainActivity activity = launch(new Intent()).get();
        dart(activity).callNative(APP_CHANNEL, "initiateCall", json("userId", "u1", "flatId", "F1", "societyId", "s1",
                "token", "t1", "childRequestId", "c1"));
        server.await("create", e -> true);
        // No call id, because the app has already created c1; the phone joins it instead.
        connectPhone(null);
        phone.emit("join", new JSONObject(Collections.singletonMap("callId", "c1")));

        // Once the phone joins, the app as caller sends its SDP offer through messageRoom.
        String offer = awaitPhone("messageRoom", "offer");
        assertNotNull(new JSONObject(offer).getString("sdp"));
        // A minimal audio-only SDP is enough for the app to accept it as the answer.
        phoneSays("c1", "type", "answer", "sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        exchangeCandidatesUntilConnected("c1", activity);

        phone.emit("bye", new JSONObject(Collections.singletonMap("callId", "c1")));
        waitFor("hangup", () -> last(activity, APP_CHANNEL, "apptoapp_hangup") != null);
        // A bye from the other side ends the call with "Call disconnected".
        assertEquals("Call disconnected", last(activity, APP_CHANNEL, "apptoapp_hangup").arguments);
    }

    @Test
    public void appAsCalleeJoinsFromTapAnswersAndEndsOnDecline() throws Exception {
        // The phone creates c2 before the app starts, so the app joins an existing call.
        connectPhone("c2");
        ActivityController<MainActivity> controller = launch(new Intent());
        MainActivity activity = controller.get();
        // The token comes only from this Dart call, and the join below must carry it.
        dart(activity).callNative(APP_CHANNEL, "userAccessToken", "t1");
        // The extras stand for a tap on the call's join action, delivered to the running activity
        // through newIntent.
        controller.newIntent(new Intent().putExtra("isJoinClick", true).putExtra("appToAppData", push("callType", "generate",
                "childRequestId", "c2", "receiverFlatId", "F2", "societyId", "s1", "userId", "u2", "initiatorUserId", "u9")));
        assertEquals("t1", server.await("join", e -> true).getString("token"));

        // Waiting for receiverJoined ensures the app is in the room before the offer is sent,
        // otherwise the offer would reach no one.
        awaitPhone("receiverJoined", "c2");
        phoneSays("c2", "type", "offer", "sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 111\r\n");
        assertNotNull(new JSONObject(awaitPhone("messageRoom", "answer")).getString("sdp"));
        exchangeCandidatesUntilConnected("c2", activity);

        phone.emit("decline", new JSONObject(Collections.singletonMap("callId", "c2")));
        waitFor("hangup", () -> last(activity, APP_CHANNEL, "apptoapp_hangup") != null);
        // A decline from the other side ends the call with "Call declined".
        assertEquals("Call declined", last(activity, APP_CHANNEL, "apptoapp_hangup").arguments);
    }

    @Test
    public void backgroundCallNotificationDeclineReachesTheCaller() throws Exception {
        connectPhone("c3");
        // The token is only in the JIO_GATE preferences, and the service is expected to connect
        // with it on its own.
        application.getSharedPreferences("JIO_GATE", Context.MODE_PRIVATE).edit().putString("userAccessToken", "token-3").commit();
        inBackground();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(push("notificationType", "APP_TO_APP_CALL", "callType", "generate", "childRequestId", "c3",
                "receiverFlatId", "NA", "societyId", "s1", "userId", "u3", "initiatorName", "Asha"));
        server.await("connection", e -> "token-3".equals(e.optString("token")));
        // The token must appear in no log line.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("token-3")));

        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Clicks decline on the notification's inflated custom view, as the user would.
        inflate(shadowOf(manager).getAllNotifications().get(0).contentView).findViewById(R.id.bDecline).performClick();
        JSONObject decline = server.await("decline", e -> true);
        assertEquals("token-3", decline.getString("token"));
        assertFalse(decline.getJSONObject("data").has("flatId"));
        // The caller hears of the decline with the message "Call declined".
        assertEquals("{\"message\":\"Call declined\"}", awaitPhone("decline", ""));
        // The call notification must be gone after declining.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void requestButtonsSendTheDecisionDismissAndStopTheRing() throws Exception {
        // Registers the default ringtone with ShadowMediaPlayer (30000 ms long, no preparation
        // delay) so the service's player can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        MainActivity activity = launch(new Intent()).get();
        dart(activity).callNative(APP_CHANNEL, "userAccessToken", "t5");
        dart(activity).callNative(APP_CHANNEL, "userNumber", "98765");
        inBackground();
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        NotificationManager manager = application.getSystemService(NotificationManager.class);
        // Indexed by type - 1, so type 1 clicks bAllowVisitor, 2 bDeclineVisitor and 3
        // bParcelAtGate, and the server must see that same number as data.type.
        int[] buttons = {R.id.bAllowVisitor, R.id.bDeclineVisitor, R.id.bParcelAtGate};
        for (int type = 1; type <= 3; type++) {
            String request = "r" + type;
            service.onMessageReceived(push("notificationType", "REQUEST_NOTIFICATION", "childRequestId", request,
                    "entryType", "DELIVERY", "customTitle", "Delivery", "customSubTitle", "Ravi A-101"));
            // get(0) is the current request because the previous one was dismissed, as checked on
            // each pass below.
            View view = inflate(shadowOf(manager).getAllNotifications().get(0).contentView);
            // The ringtone must be prepared while the request notification is shown.
            assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(MyFirebaseMessagingService.mediaPlayer).getState());
            view.findViewById(buttons[type - 1]).performClick();

            // Matching childRequestId keeps responses from earlier passes, which stay in the
            // server's event list, from being returned again.
            JSONObject response = server.await("notification/response", e -> request.equals(e.optJSONObject("data").optString("childRequestId")));
            assertEquals("t5", response.getString("token"));
            // userNumber comes from the earlier userNumber call on the app channel.
            assertEquals("98765", response.getJSONObject("data").getString("userNumber"));
            assertEquals(type, response.getJSONObject("data").getInt("type"));
            assertEquals(0, shadowOf(manager).size());
            assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(MyFirebaseMessagingService.mediaPlayer).getState());
        }
        // Once the requests are answered, the open request screen in Dart is told to close.
        waitFor("request screen closed", () -> last(activity, NOTIFICATION_CHANNEL, "closeNotificationView") != null);
    }
}
