package com.galsavik.jiogte_2;

import static com.galsavik.jiogte_2.TestSupport.APP_CHANNEL;

import android.content.Intent;

import com.socket.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import io.flutter.embedding.engine.dart.DartMessenger;

/**
 * The start command's example (see README): starts the backend stand-in, launches MainActivity in
 * Robolectric and does Flutter's part of placing a call with the values given as -D properties.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void placeACall() throws Exception {
        try (BackendServer server = new BackendServer()) {
            DartMessenger dart = TestSupport.dart(TestSupport.launch(new Intent()).get());
            String token = System.getProperty("token", "resident-token");
            dart.callNative(APP_CHANNEL, "userAccessToken", token);
            dart.callNative(APP_CHANNEL, "socketConnection", new JSONObject().put("token", token).toString());
            dart.callNative(APP_CHANNEL, "initiateCall", new JSONObject().put("token", token)
                    .put("userId", System.getProperty("userId", "resident-1"))
                    .put("flatId", System.getProperty("flatId", "A-101"))
                    .put("societyId", System.getProperty("societyId", "society-1"))
                    .put("childRequestId", System.getProperty("callId", "call-1")).toString());
            server.await("create", event -> true);
            System.out.println("What the server saw:");
            server.events().forEach(event -> System.out.println("  " + event));
            dart.received(APP_CHANNEL).forEach(call -> System.out.println("Dart received " + call.method + " " + call.arguments));
        }
    }
}
