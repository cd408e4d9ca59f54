/*
 * Feeds pushes built by TestSupport.push straight into
 * MyFirebaseMessagingService.onMessageReceived and checks what follows. In the foreground the
 * service starts activities. In the background it posts custom notifications, which are inflated
 * as the system would inflate them. The tests also check the calls made to Dart for hangups and
 * tokens, and ringtone playback through ShadowMediaPlayer. setUp resets the static isBye, because
 * a test that sets it would otherwise leak it into the next one.
 */
package com.service;

import static com.galsavik.jiogte_2.TestSupport.APP_CHANNEL;
import static com.galsavik.jiogte_2.TestSupport.NOTIFICATION_CHANNEL;
import static com.galsavik.jiogte_2.TestSupport.inflate;
import static com.galsavik.jiogte_2.TestSupport.last;
import static com.galsavik.jiogte_2.TestSupport.launch;
import static com.galsavik.jiogte_2.TestSupport.methods;
import static com.galsavik.jiogte_2.TestSupport.push;
import static com.galsavik.jiogte_2.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.view.View;

import com.galsavik.jiogate.R;
import com.galsavik.jiogte_2.MainActivity;
import com.galsavik.jiogte_2.TestSupport;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {
    private Application application;
    private NotificationManager notificationManager;
    private MyFirebaseMessagingService service;

    @Before
    public void setUp() {
        TestSupport.pointBackendAt(9);
        application = RuntimeEnvironment.getApplication();
        notificationManager = application.getSystemService(NotificationManager.class);
        service = Robolectric.setupService(MyFirebaseMessagingService.class);
        MyFirebaseMessagingService.isBye = false;
    }

    private void inBackground() {
        // With no running processes reported, the service takes the app to be in the background
        // and posts notifications instead of starting activities.
        shadowOf(application.getSystemService(ActivityManager.class)).setProcesses(Collections.emptyList());
    }

    private List<Notification> posted() {
        return shadowOf(notificationManager).getAllNotifications();
    }

    /**
     * Later pairs override earlier ones. For example, request("r4", "customSubTitle", "Ravi")
     * replaces the default subtitle with "Ravi".
     */
    private RemoteMessage request(String childRequestId, String... more) {
        String[] data = {"notificationType", "REQUEST_NOTIFICATION", "childRequestId", childRequestId,
                "customTitle", "Visitor at gate", "customSubTitle", "Ravi A-101 Tower 2"};
        String[] all = java.util.Arrays.copyOf(data, data.length + more.length);
        System.arraycopy(more, 0, all, data.length, more.length);
        return push(all);
    }

    @Test
    public void newCallInForegroundOpensMainActivityWithTheCall() {
        // Robolectric reports the app's process as running by default, so the call opens
        // MainActivity with the push attached.
        service.onMessageReceived(push("notificationType", "APP_TO_APP_CALL", "callType", "generate", "childRequestId", "c1"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("c1", ((RemoteMessage) started.getParcelableExtra("appToAppData")).getData().get("childRequestId"));
    }

    @Test
    public void missedCallPostsTheMissedCallNotification() {
        service.onMessageReceived(push("notificationType", "APP_TO_APP_CALL", "callType", "missed",
                "initiatorName", "Asha", "address", "B-202", "initiatorOccupantType", "Owner"));
        assertEquals(1, posted().size());
        View view = inflate(posted().get(0).contentView);
        assertEquals("MISSED CALL", text(view, R.id.tvIncomingCall));
        assertEquals("Asha", text(view, R.id.tvEmergencyNotificationTitle));
        assertEquals("B-202", text(view, R.id.flatName));
        // A missed call hides the join and decline row and shows only the call-back button.
        assertEquals(View.GONE, view.findViewById(R.id.llCallingButton).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.bCallBack).getVisibility());
    }

    @Test
    public void hangupAndDeclinedPushesEndTheCallUnlessByeCame() {
        MainActivity activity = launch(new Intent()).get();
        service.onMessageReceived(push("notificationType", "APP_TO_APP_CALL", "callType", "hangup"));
        shadowOf(Looper.getMainLooper()).idle();
        // A hangup push ends the call with "Call disconnected", and a declined push with "Call
        // declined".
        assertEquals("Call disconnected", last(activity, APP_CHANNEL, "apptoapp_hangup").arguments);

        service.onMessageReceived(push("notificationType", "APP_TO_APP_CALL", "callType", "declined"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Call declined", last(activity, APP_CHANNEL, "apptoapp_hangup").arguments);

        // With isBye set, the hangup push sends nothing to Dart, so the count stays at 2, and the
        // flag is reset to false.
        MyFirebaseMessagingService.isBye = true;
        service.onMessageReceived(push("notificationType", "APP_TO_APP_CALL", "callType", "hangup"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, methods(activity, APP_CHANNEL).stream().filter("apptoapp_hangup"::equals).count());
        assertTrue(!MyFirebaseMessagingService.isBye);
    }

    @Test
    public void requestInForegroundOpensTheVisitorScreen() {
        service.onMessageReceived(request("r1"));
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals("r1", ((RemoteMessage) started.getParcelableExtra("approve-deny")).getData().get("childRequestId"));
    }

    @Test
    public void requestInBackgroundPostsItsNotificationOnceAndCloseDismissesIt() {
        inBackground();
        service.onMessageReceived(request("r2", "entryType", "DELIVERY", "enforce_safe_delivery", "true"));
        // The second push with the same childRequestId does not add a second notification.
        service.onMessageReceived(request("r2", "entryType", "DELIVERY", "enforce_safe_delivery", "true"));
        assertEquals(1, posted().size());
        View view = inflate(posted().get(0).contentView);
        assertEquals("Visitor at gate", text(view, R.id.tvAllowDenyCutomTitle));
        assertEquals("Ravi A-101 Tower 2", text(view, R.id.tvAddress));
        // A DELIVERY entry with enforce_safe_delivery "true" shows the parcel-at-gate button and
        // hides allow.
        assertEquals(View.VISIBLE, view.findViewById(R.id.bParcelAtGate).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.bAllowVisitor).getVisibility());

        // The close button's pending intent reaches ActionBroadcastReceiver as CLOSE. Idling
        // delivers it, and the notification is cancelled.
        view.findViewById(R.id.tvCloseNotification).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted().size());

        service.onMessageReceived(request("r4", "customSubTitle", "Ravi"));
        assertEquals("Ravi", text(inflate(posted().get(0).contentView), R.id.tvAddress));
        notificationManager.cancelAll();
        // With no customSubTitle at all, the address line shows "".
        service.onMessageReceived(push("notificationType", "REQUEST_NOTIFICATION", "childRequestId", "r5"));
        assertEquals("", text(inflate(posted().get(0).contentView), R.id.tvAddress));
    }

    @Test
    public void secondRequestStopsTheFirstRingAndKeepsItsOwn29Seconds() throws Exception {
        // Giving the default ringtone a 30 s duration lets the shadow player prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(application, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)),
                new ShadowMediaPlayer.MediaInfo(30000, 0));
        MainActivity activity = launch(new Intent()).get();
        service.onMessageReceived(request("r6"));
        MediaPlayer first = MyFirebaseMessagingService.mediaPlayer;
        Thread.sleep(4000);
        service.onMessageReceived(request("r7"));
        shadowOf(Looper.getMainLooper()).idle();
        // The second request releases the first player, which reaches END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());

        // 26.5 s after r7 is 30.5 s after r6. If the limit counted from r6, the ring would have
        // stopped at 29 s. It counted from r7, so the ring is still playing and the request screen
        // was not closed.
        Thread.sleep(26500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(MyFirebaseMessagingService.mediaPlayer).getState());
        assertNull(last(activity, NOTIFICATION_CHANNEL, "closeNotificationView"));
    }

    @Test
    public void entryPushClosesTheRequestScreenAndPostsTheEntry() {
        MainActivity activity = launch(new Intent()).get();
        inBackground();
        service.onMessageReceived(request("r3"));
        service.onMessageReceived(push("notificationType", "ENTRY_NOTIFICATION", "title", "Entry", "message", "Ravi entered"));
        shadowOf(Looper.getMainLooper()).idle();
        // The entry push closes the open request screen on Dart. The visitor's request
        // notification is gone, leaving only the entry notification with its message.
        assertNotNull(last(activity, NOTIFICATION_CHANNEL, "closeNotificationView"));
        assertEquals(1, posted().size());
        assertEquals("Ravi entered", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushWithoutTypeShowsCustomTitleAndBody() {
        // Without a notificationType, customTitle becomes the title and body becomes the text.
        service.onMessageReceived(push("customTitle", "Notice", "body", "Water off at 2 pm"));
        assertEquals("Notice", posted().get(0).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Water off at 2 pm", posted().get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void removeNotificationClearsAllAndHangsUpACallThatWasNotJoined() {
        MainActivity activity = launch(new Intent()).get();
        inBackground();
        service.onMessageReceived(push("notificationType", "APP_TO_APP_CALL", "callType", "generate", "childRequestId", "c4", "initiatorName", "Asha"));
        assertEquals(1, posted().size());
        View call = inflate(posted().get(0).contentView);
        // A new call in the background posts a notification with Join visible and a Decline
        // button.
        assertEquals(View.VISIBLE, call.findViewById(R.id.bJoin).getVisibility());
        assertEquals("Decline", text(call, R.id.bDecline));

        service.onMessageReceived(push("notificationType", "REMOVE_NOTIFICATION"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, posted().size());
        // REMOVE_NOTIFICATION clears every notification. Because the call was never joined, it
        // also hangs up with an empty message.
        assertEquals("", last(activity, APP_CHANNEL, "apptoapp_hangup").arguments);
    }

    @Test
    public void newTokenIsSentToDart() {
        MainActivity activity = launch(new Intent()).get();
        service.onNewToken("fcm-token-1");
        shadowOf(Looper.getMainLooper()).idle();
        // A refreshed Firebase token is passed to Dart on the notification channel as
        // sendFcmToken.
        assertEquals("fcm-token-1", last(activity, NOTIFICATION_CHANNEL, "sendFcmToken").arguments);
    }

    @Test
    public void joinActionOpensMainActivityWithTheCallAndCancelsItsNotification() {
        Intent join = new Intent(application, ActionBroadcastReceiver.class).setAction("JOIN_ACTION")
                .putExtra("notificationId", 7).putExtra("isJoinClick", true)
                .putExtra("appToAppData", push("callType", "generate", "childRequestId", "c5"));
        // Notification 7 is posted first, so the broadcast can be shown to cancel it.
        notificationManager.notify(7, new Notification.Builder(application, "jio_gate_channel").setSmallIcon(R.mipmap.ic_launcher).build());
        application.sendBroadcast(join);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(application).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // The receiver copies every extra, so isJoinClick and the call payload reach MainActivity
        // unchanged.
        assertTrue(started.getBooleanExtra("isJoinClick", false));
        assertEquals("c5", ((RemoteMessage) started.getParcelableExtra("appToAppData")).getData().get("childRequestId"));
        assertNull(shadowOf(notificationManager).getNotification(7));
    }
}
