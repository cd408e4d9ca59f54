/*
 * Robolectric tests of MainActivity from the Dart side. Each test launches the activity through
 * TestSupport.launch. It then either calls the activity's method channels through the
 * DartMessenger test double and checks the replies, or hands it intents carrying push payloads.
 * Those tests check which methods the activity invoked on Dart and which window flags it set.
 * Before each test, the API and socket URLs point at port 9 on this machine, so no real server is
 * reached.
 */
package com.galsavik.jiogte_2;

import static com.galsavik.jiogte_2.TestSupport.APP_CHANNEL;
import static com.galsavik.jiogte_2.TestSupport.NOTIFICATION_CHANNEL;
import static com.galsavik.jiogte_2.TestSupport.dart;
import static com.galsavik.jiogte_2.TestSupport.last;
import static com.galsavik.jiogte_2.TestSupport.launch;
import static com.galsavik.jiogte_2.TestSupport.methods;
import static com.galsavik.jiogte_2.TestSupport.push;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

import androidx.lifecycle.Lifecycle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ANALYTICS_CHANNEL = "com.galsavik.jiogate/analytics";

    @Before
    public void pointAtThisMachine() {
        // Port 9 normally has nothing listening on it.
        TestSupport.pointBackendAt(9);
    }

    /** Whether any of the wake and lock-screen flags is set; false only once all of them are cleared. */
    private static boolean screenKeptOn(MainActivity activity) {
        // The four flags are masked together. For example, only FLAG_KEEP_SCREEN_ON set still
        // gives true.
        return (activity.getWindow().getAttributes().flags & (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)) != 0;
    }

    @Test
    public void lifecycleThatPluginsObserveFollowsTheActivity() {
        ActivityController<MainActivity> controller = launch(new Intent());
        assertEquals(Lifecycle.State.RESUMED, controller.get().getLifecycle().getCurrentState());
        // Pausing drops the plugins' lifecycle to STARTED, not CREATED.
        controller.pause();
        assertEquals(Lifecycle.State.STARTED, controller.get().getLifecycle().getCurrentState());
        controller.stop().destroy();
        assertEquals(Lifecycle.State.DESTROYED, controller.get().getLifecycle().getCurrentState());
    }

    @Test
    public void muteAndSpeakerToggleAndAnswerTheNewState() {
        DartMessenger dart = dart(launch(new Intent()).get());
        // Mute starts off, so the first toggle answers true and the second false.
        assertEquals(true, dart.callNative(APP_CHANNEL, "muteCall", null).value);
        assertEquals(false, dart.callNative(APP_CHANNEL, "muteCall", null).value);
        // Robolectric's AudioManager starts with the speaker off, so the first toggle answers
        // true.
        assertEquals(true, dart.callNative(APP_CHANNEL, "onSpeaker", null).value);
        assertEquals(false, dart.callNative(APP_CHANNEL, "onSpeaker", null).value);
    }

    @Test
    public void ringtoneCallsAnswerTrue() {
        DartMessenger dart = dart(launch(new Intent()).get());
        assertEquals(true, dart.callNative(APP_CHANNEL, "playRingtone", null).value);
        assertEquals(true, dart.callNative(APP_CHANNEL, "stopRingtone", null).value);
    }

    @Test
    public void closeNotificationCancelsEveryNotificationOfTheApp() {
        MainActivity activity = launch(new Intent()).get();
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        // Posting on a current SDK needs a channel, so one is made before the two notifications go
        // up.
        manager.createNotificationChannel(new NotificationChannel("c", "c", NotificationManager.IMPORTANCE_DEFAULT));
        for (int id = 1; id <= 2; id++) {
            manager.notify(id, new Notification.Builder(activity, "c").setSmallIcon(com.galsavik.jiogate.R.mipmap.ic_launcher).build());
        }
        dart(activity).callNative(APP_CHANNEL, "closeNotification", null);
        // A count of 0 shows that both ids 1 and 2 were cancelled, not just the newest.
        assertEquals(0, shadowOf(manager).size());
    }

    @Test
    public void tokenAndNumberAreSavedInSharedPreferences() {
        DartMessenger dart = dart(launch(new Intent()).get());
        dart.callNative(APP_CHANNEL, "userAccessToken", "token-1");
        dart.callNative(APP_CHANNEL, "userNumber", "9876543210");
        // The same JIO_GATE file that ActionBroadcastReceiver reads the token from.
        SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("JIO_GATE", Context.MODE_PRIVATE);
        assertEquals("token-1", preferences.getString("userAccessToken", null));
        assertEquals("9876543210", preferences.getString("userNumber", null));
    }

    @Test
    public void notificationDataPopsQueuedPayloadsOldestFirstThenNull() {
        // The launch intent queues a request and the new intent queues a missed call, giving two
        // payloads in arrival order.
        ActivityController<MainActivity> controller = launch(new Intent().putExtra("approve-deny", push("childRequestId", "r1")));
        controller.newIntent(new Intent().putExtra("appToAppData", push("callType", "missed", "childRequestId", "c1")));
        DartMessenger dart = dart(controller.get());

        Map<?, ?> first = (Map<?, ?>) dart.callNative(NOTIFICATION_CHANNEL, "notificationData", null).value;
        assertEquals("r1", first.get("childRequestId"));
        // isJoinCalled arrives as the string "false", not a boolean, for a plain tap.
        assertEquals("false", first.get("isJoinCalled"));
        assertEquals("c1", ((Map<?, ?>) dart.callNative(NOTIFICATION_CHANNEL, "notificationData", null).value).get("childRequestId"));
        // Once both payloads are popped, a third call still succeeds, and its value is null.
        assertEquals("success", dart.callNative(NOTIFICATION_CHANNEL, "notificationData", null).kind);
        assertNull(dart.callNative(NOTIFICATION_CHANNEL, "notificationData", null).value);
    }

    @Test
    public void analyticsChecksItsArguments() {
        DartMessenger dart = dart(launch(new Intent()).get());
        // initialise takes a list of four arguments: token, user, password and a map.
        assertEquals(true, dart.callNative(ANALYTICS_CHANNEL, "initialise",
                Arrays.asList("token", "user", "password", new java.util.HashMap<>())).value);
        assertEquals(true, dart.callNative(ANALYTICS_CHANNEL, "renewSession", Arrays.asList("user", "password", "{}")).value);
        assertEquals(true, dart.callNative(ANALYTICS_CHANNEL, "sendCustomEvent",
                Arrays.asList("gate_opened", Collections.singletonMap("gate", "1"))).value);
        assertEquals(true, dart.callNative(ANALYTICS_CHANNEL, "sendEndEvent", null).value);

        // Without arguments initialise replies with an error whose code is "400". An unknown
        // method such as logout replies notImplemented.
        DartMessenger.Reply noArguments = dart.callNative(ANALYTICS_CHANNEL, "initialise", null);
        assertEquals("error", noArguments.kind);
        assertEquals("400", noArguments.value);
        assertEquals("notImplemented", dart.callNative(ANALYTICS_CHANNEL, "logout", null).kind);
    }

    @Test
    public void newCallTapAsksDartForTheIncomingCallViewAndWakesTheScreen() {
        // A new call with no isJoinClick extra asks Dart for the incoming-call view on the
        // notification channel.
        MainActivity activity = launch(new Intent().putExtra("appToAppData",
                push("callType", "generate", "childRequestId", "c1", "initiatorName", "Guard"))).get();
        assertEquals("c1", ((Map<?, ?>) last(activity, NOTIFICATION_CHANNEL, "apptoapp").arguments).get("childRequestId"));
        assertTrue(screenKeptOn(activity));
    }

    @Test
    public void joinTapTellsDartToContinueAndReportsTheJoin() {
        // With isJoinClick true, the app channel sees only continueCalling. The queued payload is
        // then marked isJoinCalled "true".
        MainActivity activity = launch(new Intent().putExtra("isJoinClick", true).putExtra("appToAppData",
                push("callType", "generate", "childRequestId", "c2", "receiverFlatId", "NA", "societyId", "s1", "userId", "u1"))).get();
        assertEquals(Collections.singletonList("continueCalling"), methods(activity, APP_CHANNEL));
        Map<?, ?> payload = (Map<?, ?>) dart(activity).callNative(NOTIFICATION_CHANNEL, "notificationData", null).value;
        assertEquals("true", payload.get("isJoinCalled"));
    }

    @Test
    public void otherTapsOpenCallLogVisitorScreenOrNotificationAndSetScreenFlags() {
        ActivityController<MainActivity> controller = launch(new Intent());
        MainActivity activity = controller.get();

        controller.newIntent(new Intent().putExtra("approve-deny", push("childRequestId", "r1")));
        assertEquals("r1", ((Map<?, ?>) last(activity, NOTIFICATION_CHANNEL, "openVisitorScreen").arguments).get("childRequestId"));
        // A visitor request turns on at least one wake or lock-screen flag.
        assertTrue(screenKeptOn(activity));

        controller.newIntent(new Intent().putExtra("appToAppData", push("callType", "missed", "childRequestId", "c3")));
        assertEquals("c3", ((Map<?, ?>) last(activity, NOTIFICATION_CHANNEL, "openCallLog").arguments).get("childRequestId"));
        // A missed call clears every one of those flags again.
        assertFalse(screenKeptOn(activity));

        controller.newIntent(new Intent().putExtra("notificationData", push("title", "Entry")));
        assertEquals("Entry", ((Map<?, ?>) last(activity, NOTIFICATION_CHANNEL, "notification_click").arguments).get("title"));
        // Each payload type maps to one method, and the calls keep their arrival order.
        assertEquals(Arrays.asList("openVisitorScreen", "openCallLog", "notification_click"), methods(activity, NOTIFICATION_CHANNEL));
    }
}
