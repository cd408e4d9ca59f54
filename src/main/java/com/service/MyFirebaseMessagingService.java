/*
 * Turns incoming Firebase Cloud Messaging pushes into call screens, visitor approve/deny prompts,
 * missed-call alerts and plain notifications. onMessageReceived branches on the data key
 * notificationType. REMOVE_NOTIFICATION clears everything, APP_TO_APP_CALL branches again on
 * callType, REQUEST_NOTIFICATION is filtered through handledRequestIds, and a push without that
 * key goes to showNotification. Calls and requests start a looping ringtone on the shared static
 * MediaPlayer. They then either launch MainActivity directly or post a full-screen notification
 * whose buttons send PendingIntents to ActionBroadcastReceiver or MainActivity. Static flags such
 * as isCallJoin, isBye and isAppToAppCallNotificationGate carry call state from one push to the
 * next, and the public ones can also be changed from outside this class.
 */
package com.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.galsavik.jiogate.R;
import com.galsavik.jiogte_2.MainActivity;
import com.model.NotificationResponseRequest;
import com.socket.SignallingClient;
import com.socket.WebRtcConnectionClass;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Every static field is shared by all instances of the service, so call and ringtone state
 * survives from one push to the next for as long as the process lives.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String APPROVAL_CHANNEL_ID = "approval_jio_gate_channel";
    private static MyFirebaseMessagingService myFirebaseMessagingService;
    /**
     * Channel registered by createNotificationChannel with default importance and the short
     * vibration pattern. Entry, missed-call and plain notifications are posted to it.
     */
    private static final String CHANNEL_ID = "jio_gate_channel";
    private static final String QUARANTINE_CHANNEL_ID = "quarantine_jio_gate_channel";
    /**
     * Stored by startPlayingRingtone so that its prepared listener can read the ringer mode and
     * set stream volumes.
     */
    private static AudioManager audioManager;
    /**
     * Set to true only in a prepared listener when the ringer mode is normal, and set to false in
     * silent or vibrate mode. playRingtone starts the player only while this is true.
     */
    public static boolean isPlay;
    /**
     * The single player that playRingtone and stopPlayingRingtone act on. Both start methods
     * assign a new MediaPlayer to it.
     */
    public static MediaPlayer mediaPlayer;
    private static Ringtone ringtone;
    private static final String TAG = MyFirebaseMessagingService.class.getSimpleName();
    /**
     * While true, a hangup or declined push does not call hangup on the WebRTC connection. Every
     * call-related push resets it to false.
     */
    public static boolean isBye = false;
    /**
     * Set to true when an incoming call push arrives. Set to false on missed, hangup and declined
     * pushes, and on REMOVE_NOTIFICATION while a call push is pending and not joined.
     */
    private static boolean isCalling = false;
    /**
     * Set to true by any APP_TO_APP_CALL push. While it is true and the call has not been joined,
     * REMOVE_NOTIFICATION hangs up the remote side.
     */
    private static boolean isAppToAppCallNotificationGate = false;
    /**
     * Cleared by every APP_TO_APP_CALL push. While it is true, REMOVE_NOTIFICATION neither hangs
     * up nor clears isAppToAppCallNotificationGate.
     */
    public static boolean isCallJoin = false;
    private static boolean isPrepared = false;
    /**
     * Expiry timer of the newest approve/deny request. handleAllowDenyNotification cancels the
     * previous timer before storing a new one here.
     */
    private static Timer requestTimer;
    /**
     * Created in onCreate. stopRingtoneTimer posts runnable on it, and onDestroy removes runnable
     * again.
     */
    private Handler handler;
    private String NOTIFICATION_METHOD_CHANNEL = "plugins.flutter.io/notification_plugin_background";
    // Request ids already shown, so repeated pushes for the same request are ignored.
    Map<String, String> handledRequestIds = new ConcurrentHashMap<>();
    /**
     * Each pattern is delay, vibrate, pause, in milliseconds. The long one waits 0 ms, vibrates
     * 2000 ms and pauses 1000 ms, and is used by call and request alerts. The short one vibrates
     * 500 ms and is used by the default channel and by entry and plain notifications.
     */
    long[] longVibrationPattern = {0, 2000, 1000};
    long[] shortVibrationPattern = {0, 500, 1000};
    /**
     * Channel id, registered at high importance, that call and request notifications are posted
     * to.
     */
    private static final String APP_TO_APP = "app_to_app";


    /**
     * Created lazily by createSharedPrefsInstance. It reads the same preferences file that
     * connectToSocket reads.
     */
    private SharedPreferences prefs = null;
    /**
     * When run, this only removes its own pending posts from handler. Posting it through
     * stopRingtoneTimer therefore has no other effect.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(runnable);
        }
    };

    /**
     * Builds the call layout shared by the incoming-call and missed-call notifications, and always
     * makes the calling-button row visible. When isIncomingCall is false, the header reads MISSED
     * CALL in red. A data key that is missing leaves its text view set to null.
     */
    private RemoteViews appToAppCustomLayout(RemoteMessage message, boolean isIncomingCall) {
        RemoteViews collapsedView = new RemoteViews(getPackageName(),
                R.layout.app_to_app_notification);

        collapsedView.setViewVisibility(R.id.llCallingButton, View.VISIBLE);

        collapsedView.setTextViewText(R.id.tvEmergencyNotificationTitle, message.getData().get("initiatorName"));

        if (!isIncomingCall) {
            collapsedView.setTextViewText(R.id.tvIncomingCall, "Missed Call".toUpperCase());
            collapsedView.setTextColor(R.id.tvIncomingCall, getResources().getColor(R.color.red));

        }

        // A guard initiator shows its reason and gate name, for example "Delivery | Main Gate",
        // with the type "| GUARD". Any other initiator shows its address and occupant type
        // instead.
        collapsedView.setTextViewText(R.id.flatName, "guard".equalsIgnoreCase(message.getData().get("initiatorRole")) ? message.getData().get("initiatorReason") + " | " + message.getData().get("initiatorGateName") : message.getData().get("address"));
        collapsedView.setTextViewText(R.id.tvResidentType, "guard".equalsIgnoreCase(message.getData().get("initiatorRole")) ? "| GUARD" : message.getData().get("initiatorOccupantType"));

        return collapsedView;
    }

    @SuppressLint("WrongConstant")
    private PendingIntent closeNotification(int notId, RemoteMessage messageBody) {
        Intent intent = new Intent(this, ActionBroadcastReceiver.class);
        intent.putExtra("notificationId", notId);

        intent.putExtra("data", messageBody);

        intent.setAction("CLOSE");
        return PendingIntent.getBroadcast(this, notId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Cancels every notification this app has posted, including calls and requests. It also
     * forgets the handled request ids, so a resent request will be shown again.
     */
    private void closeNotification() {
        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        try {
            handledRequestIds.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Copies the stored access token into the signalling singleton before connecting. If no token
     * is stored, an empty string is used. createBackgroundNotification calls this before posting a
     * call notification.
     */
    private void connectToSocket() {
        SharedPreferences preferences = getSharedPreferences("JIO_GATE", Context.MODE_PRIVATE);

        SignallingClient.getInstance().aToken = preferences.getString("userAccessToken", "");
        Log.d(TAG, "token ----------- <redacted>");
        // Call connect to socket.
        SignallingClient.getInstance().connectToSocket();
    }

    /**
     * Registers the high-importance channel before each call or request notification. On Android 8
     * and later, re-creating an existing channel does not change the importance set when it was
     * first created.
     */
    private void createAppToAppNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /// Create the NotificationChannel

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel mChannel = new NotificationChannel(APP_TO_APP, "APP TO APP", importance);
            mChannel.setDescription("APP TO APP Notifications");
            mChannel.enableLights(true);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
            /// Register the channel with the system.

            NotificationManager notificationManager = getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Called from onCreate and before each entry, missed-call and plain notification. Below
     * Android 8 there are no channels and this does nothing.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            /// Create the NotificationChannel

            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Gate Notifications", importance);
            mChannel.setDescription("In Out Notifications");

            mChannel.enableLights(true);

            mChannel.enableVibration(true);

            mChannel.setVibrationPattern(shortVibrationPattern);
            /// Register the channel with the system.

            NotificationManager notificationManager =
                    getSystemService(NotificationManager.class);

            notificationManager.createNotificationChannel(mChannel);
        }
    }

    /**
     * Every response PendingIntent builder calls this first, so prefs is never read while still
     * null.
     */
    private void createSharedPrefsInstance() {
        if (prefs == null) {
            prefs = getSharedPreferences("JIO_GATE", Context.MODE_PRIVATE);
        }
    }

    /**
     * Lets the anonymous TimerTask in handleAllowDenyNotification log under this class's tag.
     */
    static String getTag() {
        return TAG;
    }


    @SuppressLint("WrongConstant")
    private PendingIntent getParcelPendingIntent(int notificationId, RemoteMessage msgBody) {
        createSharedPrefsInstance();

        // If no userNumber is stored, an empty string is sent. If the push has no childRequestId,
        // the request id is null.
        NotificationResponseRequest responseRequest = new NotificationResponseRequest(prefs.getString("userNumber", ""), msgBody.getData().get("childRequestId"), 3);

        Intent intent = new Intent(this, ActionBroadcastReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("type", 3);
        intent.putExtra("request", responseRequest);

        intent.putExtra("data", msgBody);
        intent.setAction("PARCEL_AT_GATE");
        return PendingIntent.getBroadcast(this, notificationId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT);
    }

    /**
     * Builds the allow response with type 1 and action ALLOW. From Android 12 this one is
     * immutable, while deny and parcel are mutable.
     */
    private PendingIntent getAllowPendingIntent(int notificationId, RemoteMessage msgBody) {
        createSharedPrefsInstance();

        NotificationResponseRequest responseRequest = new NotificationResponseRequest(prefs.getString("userNumber", ""), msgBody.getData().get("childRequestId"), 1);

        Intent intent = new Intent(this, ActionBroadcastReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("type", 1);
        intent.putExtra("data", msgBody);
        intent.putExtra("request", responseRequest);

        intent.setAction("ALLOW");
        return PendingIntent.getBroadcast(this, notificationId, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_ONE_SHOT);
    }

    @SuppressLint("WrongConstant")
    private PendingIntent getDeclineCallPendingIntent(int notificationId, RemoteMessage msgBody) {
        createSharedPrefsInstance();

        Intent intent = new Intent(this, ActionBroadcastReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("appToAppData", msgBody);
        intent.setAction("DECLINE_ACTION");
        return PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
    }

    @SuppressLint("WrongConstant")
    private PendingIntent getDenyPendingIntent(int notificationId, RemoteMessage msgBody) {
        createSharedPrefsInstance();
        NotificationResponseRequest responseRequest = new NotificationResponseRequest(prefs.getString("userNumber", ""), msgBody.getData().get("childRequestId"), 2);

        Intent intent = new Intent(this, ActionBroadcastReceiver.class);
        intent.putExtra("notificationId", notificationId);
        intent.putExtra("type", 2);
        intent.putExtra("request", responseRequest);


        intent.putExtra("data", msgBody);
        intent.setAction("DECLINE");
        return PendingIntent.getBroadcast(this, notificationId, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * From Android 12, the Join button opens MainActivity directly as an activity PendingIntent.
     * Earlier versions send the same extras as a one-shot broadcast to ActionBroadcastReceiver
     * instead.
     */
    private PendingIntent getJoinPendingIntent(int notificationId, RemoteMessage msgBody) {
        createSharedPrefsInstance();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent intent = new Intent(this, MainActivity.class);

            intent.putExtra("notificationId", notificationId);
            intent.putExtra("appToAppData", msgBody);
            intent.putExtra("isJoinClick", true);
            // Adds isJoinCalled=true to the message's data map, in the same way on both branches.
            msgBody.getData().put("isJoinCalled", "true");
            intent.setAction("JOIN_ACTION");
            return PendingIntent.getActivity(this,
                    notificationId, intent,
                    PendingIntent.FLAG_IMMUTABLE);
        } else {

            Intent intent = new Intent(this, ActionBroadcastReceiver.class);

            intent.putExtra("notificationId", notificationId);
            intent.putExtra("appToAppData", msgBody);
            intent.putExtra("isJoinClick", true);
            intent.setAction("JOIN_ACTION");
            msgBody.getData().put("isJoinCalled", "true");

            return PendingIntent.getBroadcast(this,
                    notificationId, intent,
                    PendingIntent.FLAG_ONE_SHOT);
        }


    }

    /**
     * Starts the ringtone and arms the 29-second expiry before choosing how to show the request.
     * On Android 10 and later, a background app gets a full-screen notification and a foreground
     * app gets MainActivity directly. Below Android 10, MainActivity is always launched.
     */
    private void handleAllowDenyNotification(RemoteMessage messageBody) {
        Log.e("notification ", messageBody.toString());

        startPlayingRingtone();


        // 29000 ms matches setTimeoutAfter(29 * 1000) on the request notification. When the
        // notification expires, the ringtone stops, the request screen closes and the handled ids
        // are cleared together. Change both values as a pair. A newer request cancels the older
        // request's timer, so only the newest request's expiry does this.
        if (requestTimer != null) {
            requestTimer.cancel();
        }
        // The task keeps a local reference, so it cancels its own Timer thread even after
        // requestTimer has moved on to a newer request.
        Timer timer = new Timer();
        requestTimer = timer;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Log.d(getTag(), "stop");
                stopPlayingRingtone();

                // TimerTask.run executes on the Timer's own thread, not on the main thread.
                MainActivity.Companion.closeRequestNotificationScreen();
                try {
                    handledRequestIds.clear();
                } catch (Exception e) {

                }
                // Cancelling the Timer ends its background thread once this single task has run.
                timer.cancel();
            }
        }, 29000);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isAppRunning()) {
                Log.d("background fetch", "app not running");
                createBackgroundRequestNotification(messageBody);
            } else {
                Log.d("background fetch", "app running");
                showAllowDenyNotificationScreen(messageBody);
            }
        } else {
            showAllowDenyNotificationScreen(messageBody);
        }
    }

    /**
     * Same routing as requests, but with no expiry timer. The background path posts a call
     * notification that times out after 60 seconds.
     */
    private void handleAppToAppNotification(RemoteMessage messageBody) {
        Log.e("notification ", messageBody.toString());

        startPlayingRingtone();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (!isAppRunning()) {
                Log.d("background fetch", "app not running");
                createBackgroundNotification(messageBody);
            } else {
                Log.d("background fetch", "app running");
                openNotificationScreen(messageBody);
            }
        } else {
            openNotificationScreen(messageBody);
        }
    }

    @SuppressLint("NewApi")
    private boolean isAppRunning() {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                .getRunningAppProcesses();
        if (runningAppProcesses == null) {
            return false;
        }

        final String packageName = getPackageName();
        for (ActivityManager.RunningAppProcessInfo runningProcess : runningAppProcesses) {
            if (runningProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                    && runningProcess.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * To Open Over Locked Screen and turn on screen.
     */
    private void openLockedScreen() {
        // The wake locks are only taken when the screen is off. A screen that is already on needs
        // no wake-up.
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isInteractive = powerManager.isScreenOn();
        if (!isInteractive) {

            @SuppressLint("InvalidWakeLockTag")
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock((PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE), "MyLock");
            wakeLock.acquire(10 * 1000);

            // A second, partial lock keeps the CPU awake for the same 10 000 ms while the alert is
            // shown.
            @SuppressLint("InvalidWakeLockTag") PowerManager.WakeLock wake_lock = powerManager.
                    newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "MyCpuLock");

            wake_lock.acquire(10 * 1000);
        }
    }


    /**
     * Resumes the shared player, but only after a prepared listener has set isPlay for normal
     * ringer mode. It does nothing while mediaPlayer is null, and a state error is logged rather
     * than thrown.
     */
    public static void playRingtone() {
        Log.d(TAG, "playRingtone();");

        try {
            if (mediaPlayer != null && isPlay) {
                Log.d(TAG, "start ringtone");
                mediaPlayer.start();
            }
        } catch (Exception e) {
            Log.e(TAG, "error static void playRingtone() :: " + e.getLocalizedMessage());
        }
    }

    /**
     * Only normal ringer mode acts. It stops the static ringtone, and below Android 8 it sets the
     * builder's sound to the default ringtone. From Android 8, the channel decides the sound.
     */
    private void setRingtone(NotificationCompat.Builder notificationBuilder) {

        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        switch (audioManager.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                Log.i("MyApp", "Silent mode");
                break;
            case AudioManager.RINGER_MODE_VIBRATE:
                Log.i("MyApp", "Vibrate mode");

                break;
            case AudioManager.RINGER_MODE_NORMAL:
                ringtone.stop();
                if (!ringtone.isPlaying() && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    notificationBuilder.setSound(defaultRingtoneUri);

                }

                break;
        }

    }

    /**
     * Foreground path for a request. It wakes the screen, then launches MainActivity with the
     * message under the approve-deny extra.
     */
    private void showAllowDenyNotificationScreen(RemoteMessage messageBody) {
        openLockedScreen();


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Notification")
                .setContentText("APP to APP")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_LIGHTS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setColor(getResources().getColor(R.color.white));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        Log.d(TAG, "messageBody " + messageBody.getData().toString());

        notificationBuilder.setVibrate(longVibrationPattern);

        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, MainActivity.class);

        // FLAG_ACTIVITY_NEW_TASK is required because this starts an activity from a Service
        // context rather than from an Activity.
        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("approve-deny", messageBody);

        startActivity(notifyIntent);
    }

    /**
     * Turns off looping and stops the player without releasing it, so mediaPlayer stays assigned.
     * A null player does nothing, and calling stop on a player in the wrong state is caught and
     * logged.
     */
    public static void stopPlayingRingtone() {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.setLooping(false);
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            Log.e(TAG, "error:: " + e.getLocalizedMessage());
        }
    }

    /**
     * Posts runnable to run once after 60 000 ms, or 60 seconds.
     */
    private void stopRingtoneTimer() {
        handler.postDelayed(runnable, 60000);

    }

    @SuppressLint("WrongConstant")
    public void createBackgroundNotification(RemoteMessage messageBody) {

        connectToSocket();
        Log.d(TAG, "........................  createBackgroundNotification :: " + messageBody.getData());
        // The millisecond clock is narrowed to int by keeping its low 32 bits, so the id can be
        // negative. Two notifications posted in the same millisecond would share an id.
        int notId = (int) System.currentTimeMillis();


        createAppToAppNotificationChannel();

        Intent notifyIntent = new Intent(this, MainActivity.class);


        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("notificationId", notId);
        notifyIntent.putExtra("appToAppData", messageBody);
        // Request code 0 is reused for every content intent that opens MainActivity without an
        // action. From Android 12, FLAG_CANCEL_CURRENT cancels the previous PendingIntent, and
        // earlier versions overwrite its extras, so either way only the latest extras are
        // delivered.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);


        RemoteViews collapsedView = appToAppCustomLayout(messageBody, true);

        collapsedView.setOnClickPendingIntent(R.id.bJoin,
                getJoinPendingIntent(notId, messageBody));

        collapsedView.setOnClickPendingIntent(R.id.bDecline,
                getDeclineCallPendingIntent(notId, messageBody));

        // Because the notification is ongoing and does not auto-cancel, it stays until its
        // timeout, closeNotification or another cancellation removes it.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, APP_TO_APP)
                        .setAutoCancel(false)
                        .setCustomHeadsUpContentView(collapsedView)
                        .setCustomBigContentView(collapsedView)
                        .setContent(collapsedView)

                        .setCustomContentView(collapsedView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setOngoing(true)
                        .setContentIntent(intent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setFullScreenIntent(intent, true)
                        .setTimeoutAfter(60 * 1000)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setVibrate(longVibrationPattern);

        Log.e("notificationId", "id " + notId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setColor(getResources().getColor(R.color.blue));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

        notificationManager.notify(notId, notificationBuilder.build());
    }

    /**
     * Background path for a visitor request. It wakes the screen and posts an ongoing full-screen
     * approve/deny notification with allow, deny, parcel and close actions. That notification
     * expires in 29 seconds, together with the request timer.
     */
    public void createBackgroundRequestNotification(RemoteMessage messageBody) {

        openLockedScreen();


        Log.d(TAG, "........................  createBackgroundNotification :: " + messageBody.getData().toString());
        int notId = (int) System.currentTimeMillis();


        createAppToAppNotificationChannel();

        Intent notifyIntent = new Intent(this, MainActivity.class);


        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("notificationId", notId);
        notifyIntent.putExtra("approve-deny", messageBody);
        // The content intent again uses request code 0 with FLAG_UPDATE_CURRENT, so taps carry the
        // latest approve-deny extras. From Android 12 it is immutable.
        PendingIntent intent = PendingIntent.getActivity(this, 0, notifyIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);


        RemoteViews collapsedView = new RemoteViews(getPackageName(),
                R.layout.approve_deny);


        // Only DELIVERY entries show the parcel button. If enforce_safe_delivery is "true", the
        // allow button is hidden, leaving deny and parcel at gate. Other entry types keep the
        // layout's default visibility.
        if ("DELIVERY".equalsIgnoreCase(messageBody.getData().get("entryType"))) {
            collapsedView.setViewVisibility(R.id.bParcelAtGate, View.VISIBLE);
            collapsedView.setViewVisibility(R.id.bAllowVisitor, "true".equalsIgnoreCase(messageBody.getData().get("enforce_safe_delivery")) ? View.GONE : View.VISIBLE);
        }

        collapsedView.setTextViewText(R.id.tvAllowDenyCutomTitle, messageBody.getData().get("customTitle"));
        // Splitting at most once keeps the rest intact. For example, "Ravi A-101 Tower 2" gives the
        // name "Ravi" and the flat " A-101 Tower 2"; a subtitle with no space is all name, and a
        // missing one is empty.
        String subTitle = messageBody.getData().get("customSubTitle");
        String[] s = (subTitle == null ? "" : subTitle).split(" ", 2);
        String tvVisitorName = s[0];
        String tvVisitorFlat = s.length > 1 ? " " + s[1] : "";

        String tvVisitorNameFlat = tvVisitorName + tvVisitorFlat;


        SpannableString spannableString = new SpannableString(
                tvVisitorNameFlat);

        // Bold the first word of the subtitle.
        StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);
        // The span runs from 0 to the length of the name. With an empty subtitle, that is a
        // zero-length span over an empty string.
        spannableString.setSpan(
                boldSpan,
                0,
                tvVisitorName.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        collapsedView.setTextViewText(R.id.tvAddress, spannableString);

        collapsedView.setOnClickPendingIntent(R.id.bAllowVisitor,
                getAllowPendingIntent(notId, messageBody));

        collapsedView.setOnClickPendingIntent(R.id.bDeclineVisitor,
                getDenyPendingIntent(notId, messageBody));

        // The parcel action is attached even when the parcel button stays hidden for entries that
        // are not deliveries.
        collapsedView.setOnClickPendingIntent(R.id.bParcelAtGate,
                getParcelPendingIntent(notId, messageBody));

        // The close button's broadcast uses the same notId, so the receiver can cancel exactly
        // this notification.
        collapsedView.setOnClickPendingIntent(R.id.tvCloseNotification,
                this.closeNotification(notId, messageBody));


        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, APP_TO_APP)

                        .setCustomHeadsUpContentView(collapsedView)
                        .setCustomBigContentView(collapsedView)
                        .setContent(collapsedView)
                        .setCustomContentView(collapsedView)
                        .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                        .setContentIntent(intent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL)
                        .setFullScreenIntent(intent, true)

                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setTimeoutAfter(29 * 1000)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setVibrate(longVibrationPattern);

        Log.e("notificationId", "id " + notId);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setColor(getResources().getColor(R.color.blue));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        notificationManager.notify(notId, notificationBuilder.build());

        Log.e("notificationId", "id " + notId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        createNotificationChannel();

        Log.d(TAG, "onCreate");
    }

    @Override
    public void onDestroy() {
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }

        super.onDestroy();
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, "" + remoteMessage.getData().get("notificationType"));
        try {
            Log.d("remoteMessage", remoteMessage.toString());
            // Clears every notification and the handled request ids, stops the ringtone and resets
            // isBye. Remote hangup happens only for a call push that was never joined.
            if ("REMOVE_NOTIFICATION".equalsIgnoreCase(remoteMessage.getData().get("notificationType"))) {

                Log.d(TAG, ".............. notifiaction removed");
                closeNotification();
                if (isAppToAppCallNotificationGate && !isCallJoin) {
                    isCalling = false;
                    WebRtcConnectionClass.getWebRtcConnectionClassInstance().onRemoteHangUp("");

                }
                // A joined call keeps isAppToAppCallNotificationGate set, so a later
                // REMOVE_NOTIFICATION still knows a call is active.
                if (!isCallJoin) {
                    isAppToAppCallNotificationGate = false;
                }
                isBye = false;
                stopPlayingRingtone();


            } else if (remoteMessage.getData().size() > 0 && remoteMessage.getData().containsKey("notificationType")) {

                // Reached only when the data contains notificationType but it is not
                // REMOVE_NOTIFICATION.
                Log.d(TAG, "message ...... :: " + remoteMessage.getData());


                if ("APP_TO_APP_CALL".equalsIgnoreCase(remoteMessage.getData().get("notificationType"))) {
                    isAppToAppCallNotificationGate = true;
                    Log.d(TAG, ".......................appToapp " + remoteMessage.getData());
                    isCallJoin = false;
                    // The order matters here. closeNotification cancels every notification, so the
                    // missed-call notification must be posted after it, or it would be cancelled
                    // with the rest.
                    if ("missed".equalsIgnoreCase(remoteMessage.getData().get("callType"))) {

                        stopPlayingRingtone();
                        WebRtcConnectionClass.getWebRtcConnectionClassInstance().onRemoteHangUp("");

                        closeNotification();

                        showMissedCallNotification(remoteMessage);


                        isCalling = false;
                        isBye = false;
                    } else if ("hangup".equalsIgnoreCase(remoteMessage.getData().get("callType")) || "declined".equalsIgnoreCase(remoteMessage.getData().get("callType"))) {
                        // Both hangup and declined end the call on this side unless isBye is
                        // already set. The ringtone is stopped and notifications are cleared
                        // first.
                        stopPlayingRingtone();

                        closeNotification();

                        Log.d(TAG, "is bye " + isBye);
                        if (!isBye) {
                            // For example, a callType of "hangup" gives "Call disconnected" and
                            // "declined" gives "Call declined". Any other case spelling keeps the
                            // original text, so "DECLINED" gives "Call DECLINED".
                            WebRtcConnectionClass.getWebRtcConnectionClassInstance().hangup(
                                    "Call " + ("hangup".equalsIgnoreCase(remoteMessage.getData().get("callType")) ? "disconnected" : remoteMessage.getData().get("callType"))
                            );
                        }
                        isBye = false;

                        isCalling = false;

                    } else {
                        // Any other callType, including a missing one, is treated as a new
                        // incoming call.
                        isCalling = true;
                        isCallJoin = false;
                        isBye = false;


                        handleAppToAppNotification(remoteMessage);
                    }
                } else if ("REQUEST_NOTIFICATION".equalsIgnoreCase(remoteMessage.getData().get("notificationType"))) {

                    String requestId = remoteMessage.getData().get("childRequestId");
                    // A request id is handled the first time it is seen and then recorded, so
                    // resends are skipped until the set is cleared. For example, id "77" pushed
                    // twice rings once. A null id is never recorded and is handled on every push.
                    if (requestId == null || !handledRequestIds.containsKey(requestId)) {
                        handleAllowDenyNotification(remoteMessage);
                    }
                    if (requestId != null) {
                        handledRequestIds.put(requestId, requestId);
                    }


                } else {

                    // An ENTRY_NOTIFICATION first closes the request screen, all notifications and
                    // pending request state. Any other notification type skips this clearing but
                    // is still shown as an entry notification.
                    if ("ENTRY_NOTIFICATION".equalsIgnoreCase(remoteMessage.getData().get("notificationType"))) {
                        MainActivity.Companion.closeRequestNotificationScreen();
                        closeNotification();
                        isAppToAppCallNotificationGate = false;
                        stopPlayingRingtone();

                        try {
                            handledRequestIds.clear();
                        } catch (Exception e) {

                        }
                    }
                    showEntryNotification(remoteMessage);

                }
            } else {
                // A push with no data, or without notificationType, is shown using its
                // notification payload.
                showNotification(remoteMessage);
            }


        } catch (
                Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        if (token != null && !token.isEmpty()) {
            MainActivity.Companion.sendFcmToken(token);
        }
        Log.e(TAG, " NEW_TOKEN " + token);
    }

    /**
     * Foreground path for an incoming call. It wakes the screen, then launches MainActivity with
     * the message under appToAppData.
     */
    public void openNotificationScreen(RemoteMessage messageBody) {

        openLockedScreen();

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Notification")
                .setContentText("APP to APP")
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setDefaults(Notification.DEFAULT_LIGHTS);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            notificationBuilder.setColor(getResources().getColor(R.color.blue));
        } else {
            notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
        }
        Log.d(TAG, "messageBody " + messageBody.getData().toString());

        notificationBuilder.setVibrate(longVibrationPattern);
        // Creates an Intent for the Activity
        Intent notifyIntent = new Intent(this, MainActivity.class);

        notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        notifyIntent.putExtra("appToAppData", messageBody);

        startActivity(notifyIntent);
    }

    /**
     * Posts a tappable, auto-cancelling notification built from the data keys title and message.
     * Its content intent opens MainActivity with the message under notificationData.
     */
    public void showEntryNotification(RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "showNotification messageBody :: " + remoteMessage.toString());
            createNotificationChannel();

            Intent intent = new Intent(this, MainActivity.class);

            intent.putExtra("notificationData", remoteMessage);
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Request code 0 and an intent to MainActivity with no action make this the same
                // PendingIntent used by showNotification. FLAG_UPDATE_CURRENT means tapping any of
                // these delivers the newest notificationData.
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }


            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle(remoteMessage.getData().get("title") != null ? (!remoteMessage.getData().get("title").isEmpty() ? remoteMessage.getData().get("title") : "") : "")
                            .setContentText(remoteMessage.getData().get("message") != null ? (!remoteMessage.getData().get("message").isEmpty() ? remoteMessage.getData().get("message") : "") : "")
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

                            .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setColor(getResources().getColor(R.color.blue));
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
            notificationBuilder.setAutoCancel(true).setVibrate(shortVibrationPattern);

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);


            // A new time-based id is used for each entry, so entries stack instead of replacing
            // each other, unless two arrive in the same millisecond.
            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reuses the call layout relabelled as missed, hides the join/decline row, and hides call-back
     * for guard initiators. It is posted on the default-importance channel.
     */
    public void showMissedCallNotification(RemoteMessage remoteMessage) {
        try {
            createNotificationChannel();

            int notId = (int) System.currentTimeMillis();

            RemoteViews collapsedView = appToAppCustomLayout(remoteMessage, false);
            collapsedView.setViewVisibility(R.id.llCallingButton, View.GONE);
            collapsedView.setViewVisibility(R.id.bCallBack, "guard".equalsIgnoreCase(remoteMessage.getData().get("initiatorRole")) ? View.GONE : View.VISIBLE);

            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("notificationId", notId);
            intent.putExtra("appToAppData", remoteMessage);
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Unlike entry notifications, the request code is time-based, so each missed call
                // keeps its own appToAppData rather than sharing one PendingIntent.
                pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

            }


            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setAutoCancel(true)
                            .setCustomHeadsUpContentView(collapsedView)
                            .setCustomBigContentView(collapsedView)
                            .setContent(collapsedView)
                            .setCustomContentView(collapsedView)
                            .setStyle(new NotificationCompat.DecoratedCustomViewStyle())

                            .setContentIntent(pendingIntent)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setFullScreenIntent(pendingIntent, true)
                            .setShowWhen(true)
                            .setVibrate(longVibrationPattern);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setColor(getResources().getColor(R.color.blue));
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);


            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fallback for pushes without notificationType, built from the notification payload. A
     * non-empty customTitle replaces the title. When customTitle is present, a non-empty body
     * replaces the text.
     */
    public void showNotification(RemoteMessage remoteMessage) {
        try {
            Log.d(TAG, "showNotification messageBody :: " + remoteMessage.toString());
            createNotificationChannel();

            Intent intent = new Intent(this, MainActivity.class);

            intent.putExtra("notificationData", remoteMessage);
            PendingIntent pendingIntent;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, CHANNEL_ID)
                            .setContentTitle(remoteMessage.getData().get("customTitle") != null ? (!remoteMessage.getData().get("customTitle").isEmpty() ? remoteMessage.getData().get("customTitle") : remoteMessage.getNotification().getTitle()) : remoteMessage.getNotification().getTitle())
                            .setContentText(remoteMessage.getData().get("customTitle") != null ? (!TextUtils.isEmpty(remoteMessage.getData().get("body")) ? remoteMessage.getData().get("body") : remoteMessage.getNotification().getBody()) : remoteMessage.getNotification().getBody())
                            .setStyle(new NotificationCompat.BigTextStyle())
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                            .setContentIntent(pendingIntent);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
                notificationBuilder.setColor(getResources().getColor(R.color.blue));
            } else {
                notificationBuilder.setSmallIcon(R.mipmap.ic_launcher);
            }
            notificationBuilder.setAutoCancel(true).setVibrate(shortVibrationPattern);

            NotificationManagerCompat notificationManager =
                    NotificationManagerCompat.from(this);


            notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new looping ringtone player on the ring stream with ringtone audio attributes. A
     * failure in setDataSource or prepare returns early, leaving mediaPlayer assigned but not
     * started.
     */
    public void startPlayingForgroundRingtone() {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(getApplicationContext(), defaultRingtoneUri);
            Log.d(TAG, "startPlayingRingtone");
            mediaPlayer.setLooping(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                AudioAttributes audioAttributes =
                        new AudioAttributes.Builder().setUsage(AudioAttributes.
                                USAGE_NOTIFICATION_RINGTONE).build();
                mediaPlayer.setAudioAttributes(audioAttributes);
            }
            mediaPlayer.setVolume(30, 30);


        } catch (Exception e) {
            e.printStackTrace();
            return;
        }


        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Nothing to do when playback completes.
            }

        });


        try {
            mediaPlayer.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }

        // After a seek completes, playback is stopped and started again.
        mediaPlayer.setOnSeekCompleteListener(mp -> {
            mp.stop();
            mp.start();
        });


        // When invoked, it starts playback and sets isPlay only in normal ringer mode. In silent
        // or vibrate mode it sets isPlay to false, leaving the device's chosen quiet mode alone.
        mediaPlayer.setOnPreparedListener(mp -> {
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    isPlay = false;
                    Log.i("MyApp", "Silent mode");
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    isPlay = false;
                    Log.i("MyApp", "Vibrate mode");

                    break;
                case AudioManager.RINGER_MODE_NORMAL:

                    mediaPlayer.start();
                    isPlay = true;
                    break;
            }

        });


    }


    /**
     * Shared by calls and requests. It resets isPrepared, keeps the audio manager for the
     * listener, and prepares the default ringtone synchronously with looping on. A failure in
     * setDataSource or prepare is logged and returns without playback, leaving isPlay unchanged.
     */
    public void startPlayingRingtone() {
        isPrepared = false;
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        Uri defaultRingtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        // Each call replaces the shared static player, so stopPlayingRingtone and playRingtone act
        // only on the most recent one. The previous player is stopped and released first.
        stopPlayingRingtone();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();

        try {
            mediaPlayer.setDataSource(getApplicationContext(), defaultRingtoneUri);

            Log.d(TAG, "startPlayingRingtone");

            mediaPlayer.setLooping(true);


        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "mediaPlayer error :: " + e.getLocalizedMessage());
            return;
        }

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                // Nothing to do when playback completes.
            }

        });

        try {
            mediaPlayer.prepare();


        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "mediaPlayer prepare error :: " + e.getLocalizedMessage());
            return;
        }

        mediaPlayer.setOnSeekCompleteListener(mp -> {
            mp.stop();
            mp.start();
        });


        mediaPlayer.setOnPreparedListener(mp -> {

            // Marks the player as prepared before the ringer mode is checked, so the flag is set
            // whatever mode the device is in.
            isPrepared = true;

            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    isPlay = false;
                    Log.i("MyApp", "Silent mode");
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    isPlay = false;
                    Log.i("MyApp", "Vibrate mode");

                    break;
                case AudioManager.RINGER_MODE_NORMAL:

                    // In normal mode, both the media and ring streams are set to index 10 before
                    // playback. The usable index range depends on the device's maximum for each
                    // stream.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 10, AudioManager.FLAG_ALLOW_RINGER_MODES);
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, 10, 0);
                    mediaPlayer.start();
                    isPlay = true;
                    break;
            }

        });


    }


}
