/*
 * Tests CallerService, the foreground service that Dart starts and stops around a call through the
 * startService and stopService channel methods. startedByDart takes the intent the activity sent
 * and runs the service with it, as the system would. The tests then check the service's
 * notification, its running time, and whether Restarter brings the service back after onDestroy.
 * The After hook ends the timer, so a timer left by one test cannot make Restarter restart the
 * service in the next.
 */
package com.service;

import static com.galsavik.jiogte_2.TestSupport.APP_CHANNEL;
import static com.galsavik.jiogte_2.TestSupport.dart;
import static com.galsavik.jiogte_2.TestSupport.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.galsavik.jiogte_2.TestSupport;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import io.flutter.embedding.engine.dart.DartMessenger;

@RunWith(RobolectricTestRunner.class)
public class CallerServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();
    private DartMessenger dart;

    @Before
    public void setUp() {
        TestSupport.pointBackendAt(9);
        // The activity is launched only to obtain the DartMessenger that drives the channel calls.
        dart = dart(launch(new Intent()).get());
    }

    @After
    public void stopTimer() {
        // Restarter does nothing once CallerService.timer is null.
        CallerService.stopTimer();
    }

    /** Runs the service that Dart asked for, as the system would. */
    private ServiceController<CallerService> startedByDart() {
        dart.callNative(APP_CHANNEL, "startService", null);
        // Takes the intent off Robolectric's list of started services, so a later call sees only
        // newer starts.
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(CallerService.class.getName(), started.getComponent().getClassName());
        // Creates the service and delivers one start command with flags 0 and start id 1.
        return Robolectric.buildService(CallerService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void outgoingCallServiceShowsItsNotificationCountsAndStopsForGood() throws Exception {
        // initiateCall comes first, so the started service treats the call as outgoing and titles
        // its notification "Outgoing Call..".
        dart.callNative(APP_CHANNEL, "initiateCall", new JSONObject().put("userId", "u1").put("flatId", "F1")
                .put("societyId", "s1").put("token", "t1").put("childRequestId", "c1").toString());
        ServiceController<CallerService> controller = startedByDart();
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        assertEquals("Outgoing Call..", notification.extras.getString(Notification.EXTRA_TITLE));
        // An importance above NONE means the foreground notification's channel is not blocked.
        assertTrue(application.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId())
                .getImportance() > NotificationManager.IMPORTANCE_NONE);

        // A second start command must not restart the count. Over a 2.3 s sleep the time still
        // grows by at least 2000.
        controller.startCommand(0, 2);
        long before = controller.get().getTime();
        Thread.sleep(2300);
        assertTrue(controller.get().getTime() >= before + 2000);

        dart.callNative(APP_CHANNEL, "stopService", null);
        assertEquals(CallerService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
        // After stopService the time stays frozen, so the count equals its value 1.3 s earlier.
        long stopped = controller.get().getTime();
        Thread.sleep(1300);
        assertEquals(stopped, controller.get().getTime());
        controller.destroy();
        // Idling delivers the restart broadcast from onDestroy. Since the timer has ended, nothing
        // is started.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(application).getNextStartedService());
    }

    @Test
    public void serviceDestroyedWhileItsTimerRunsIsStartedAgain() {
        // Destroying without stopService leaves the timer running, so the broadcast makes
        // Restarter start the service again.
        startedByDart().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        Intent restarted = shadowOf(application).getNextStartedService();
        assertEquals(CallerService.class.getName(), restarted.getComponent().getClassName());
    }
}
