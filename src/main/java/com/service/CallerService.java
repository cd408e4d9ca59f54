/*
 * Runs as a foreground service that shows an ongoing call notification and ticks a once-per-second
 * timer adding 1000 ms to a static elapsed-time counter. onCreate registers a notification channel
 * on Android O and later, then builds the notification and promotes the service, and each start
 * command restarts the timer. The instance, timer and elapsed time are static and shared: setTime
 * seeds the counter, getTime reads it, and stopTimer cancels counting without needing an instance.
 * On destruction the service sends a restartservice broadcast to Restarter.
 */
package com.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.galsavik.jiogate.R;
import com.galsavik.jiogte_2.MainActivity;

import java.util.Timer;
import java.util.TimerTask;

public class CallerService extends Service {

    /**
     * onCreate overwrites this with the system-created service so other classes can reach the live
     * instance.
     */
    public static CallerService callerService;

    private Restarter receiver;
    public int counter = 0;
    public static boolean isFromOutCallActivity = false;
    private String ADMIN_CHANNEL_ID = "admin";
    private TimerTask timerTask;
    private long beforeTime;
    private static long finalTime;
    private Notification notification;
    private int NOTIFICATION_ID = 10;
    String channelId = "com.example.simpleapp";
    /**
     * Static so that the static stopTimer can cancel it.
     */
    static Timer timer;
    private NotificationManager manager;
    private NotificationCompat.Builder notificationBuilder;
    String reason;
    String flatName;

    public CallerService() {
    }


    /**
     * If onCreate has not run yet, this constructs a plain object that the system never created,
     * so it has no context for building notifications.
     */
    public static CallerService getInstance() {
        if (callerService == null) {
            callerService = new CallerService();
        }
        return callerService;
    }


    private void showNotification() {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.putExtra("isFromBack", true);
        intent.putExtra("reason", reason);
        intent.putExtra("flatName", flatName);
        // Tapping the notification opens MainActivity with the isFromBack, reason and flatName
        // extras; FLAG_IMMUTABLE satisfies the mutability flag that recent Android versions
        // require.
        PendingIntent activity = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder = new NotificationCompat.Builder(this, channelId);
        // The static isFromOutCallActivity is read at build time: true gives a red outgoing title
        // and false a blue incoming one.
        notification = notificationBuilder
                .setOngoing(true)
                .setSmallIcon(R.drawable.launch_background)
                .setContentTitle(isFromOutCallActivity ? "Outgoing Call.." : "Incoming Cal..")
                .setColor(isFromOutCallActivity ? Color.RED : Color.BLUE)
                .setColorized(true)
                .setAutoCancel(false)
                .setSubText("Alex Morgan")
                .setContentIntent(activity)
                .setPriority(4)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .build();
    }


    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground() {


        // On O and later the channel must exist before startForeground, and the builder posts to
        // the same channelId.
        NotificationChannel channel = new NotificationChannel(channelId,
                "My Background Service", NotificationManager.IMPORTANCE_LOW);
        channel.setLightColor(Color.RED);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        showNotification();
        startForeground(2, notification);

    }

    @Override
    public void onCreate() {
        super.onCreate();
        callerService = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            showNotification();
            startForeground(1, notification);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startTimer();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    private void startTimer() {
        // Every call cancels the timer stored last and replaces it, so one timer counts at a time
        // and stopTimer reaches it.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Runs on the timer's own thread. Example: after setTime(5000) and three ticks,
                // getTime returns 8000.
                finalTime = finalTime + 1000;
                Log.i("Count in service", "=========  " + (counter++));
            }

        };
        // The first tick fires one second after scheduling, then one follows every second.
        timer.schedule(timerTask, 1000, 1000);
    }

    public static void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            // The counter resets to 1000 rather than zero, and only when a timer existed.
            finalTime = 1000;
        }
    }


    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction("restartservice");

        broadcastIntent.setClass(this, Restarter.class);
        // Setting the class makes this an explicit broadcast that only Restarter receives.
        this.sendBroadcast(broadcastIntent);


    }

    /**
     * Seeds the elapsed time and then restarts the timer, so the first increment lands one second
     * after this call.
     */
    public void setTime(long milli) {
        finalTime = milli;
        startTimer();
    }

    public long getTime() {
        return finalTime;
    }
}
