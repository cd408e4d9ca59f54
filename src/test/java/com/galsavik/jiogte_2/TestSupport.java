package com.galsavik.jiogte_2;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.api.GetApiUrl;
import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import io.flutter.embedding.engine.dart.DartMessenger;
import io.flutter.plugin.common.MethodCall;

/** What the tests share: the Dart end, pushes as the cloud sends them, notification views, waiting. */
public final class TestSupport {
    public static final String APP_CHANNEL = "com.galsavik.jiogate/appToApp";
    public static final String NOTIFICATION_CHANNEL = "plugins.flutter.io/notification_plugin_background";

    /** Points the API and the signalling socket at this machine: a port where nothing listens unless a test says. */
    public static void pointBackendAt(int port) {
        GetApiUrl.SOCKET_URL = "http://127.0.0.1:" + port;
        GetApiUrl.ENV_API_URL = "http://127.0.0.1:" + port + "/";
    }

    public static ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    public static DartMessenger dart(MainActivity activity) {
        return (DartMessenger) activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** The methods, in order, that native code invoked on Dart on a channel. */
    public static List<String> methods(MainActivity activity, String channel) {
        return dart(activity).received(channel).stream().map(call -> call.method).collect(Collectors.toList());
    }

    public static MethodCall last(MainActivity activity, String channel, String method) {
        List<MethodCall> calls = dart(activity).received(channel);
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).method.equals(method)) return calls.get(i);
        }
        return null;
    }

    public static RemoteMessage push(String... keysAndValues) {
        Map<String, String> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) data.put(keysAndValues[i], keysAndValues[i + 1]);
        return new RemoteMessage.Builder("gate@fcm").setData(data).build();
    }

    /** Inflates a notification's custom view as the system would. */
    public static View inflate(RemoteViews views) {
        return views.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
