/*
 * Hosts the Flutter UI and links it to native calling code through three method channels. Dart
 * drives calls over the app-to-app channel, which maps each request onto the shared socket client,
 * the ringtone player, CallerService or shared preferences. Launch and new intents that carry a
 * RemoteMessage are routed by their extra: the message is pushed to Dart over the notification
 * channel, and for calls and visitor requests it is also queued in notificationDataList for Dart
 * to pull later. A static instance lets other code reach the current activity to push hangup,
 * toast, timer and token events into Dart. Screen-wake window flags are set when a call or visitor
 * intent arrives, and cleared on decline, hangup, missed call, plain notification taps and
 * destroy.
 */
package com.galsavik.jiogte_2

import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log
import android.view.WindowManager
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.firebase.messaging.RemoteMessage
import com.model.ResidentData
import com.service.CallerService
import com.service.MyFirebaseMessagingService
import com.socket.WebRtcConnectionClass
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.GeneratedPluginRegistrant
import org.json.JSONObject

/**
 * Declares LifecycleOwner and overrides getLifecycle to hand out its own lifecycleRegistry, which
 * the callbacks below keep in step with the activity.
 */
class MainActivity : FlutterActivity(), LifecycleOwner {

    companion object {
        /**
         * Holds the most recently constructed activity. It is assigned only in the init block and
         * is never reset to null in this class, so companion calls reach whichever instance was
         * created last.
         */
        private var instance: MainActivity? = null

        /**
         * Throws NullPointerException through !! if no MainActivity has been constructed yet;
         * otherwise it returns the application context, which outlives the activity itself.
         */
        fun applicationContext(): Context {
            return instance!!.applicationContext
        }

        @JvmStatic
        fun closeRequestNotificationScreen() {
            instance?.closeRequestNotification()
        }

        @JvmStatic
        fun hangupScreen(message: String) {
            instance?.hangup(message)
        }

        /**
         * Forwards to the private instance method of the same name, because a call on instance
         * resolves to the member and not back to this companion function.
         */
        fun sendFcmToken(token: String) {
            instance?.sendFcmToken(token)
        }
    }

    /**
     * Channel names must match those used on the Dart side. CHANNEL carries call control both
     * ways, and NOTIFICATION_CHANNEL carries intent payloads and the queued notification data.
     */
    private val CHANNEL = "com.galsavik.jiogate/appToApp"
    private val ANALYTICS_CHANNEL = "com.galsavik.jiogate/analytics"
    private val NOTIFICATION_CHANNEL = "plugins.flutter.io/notification_plugin_background"
    private val TAG = "AppToApp MethodChannel"
    /**
     * FIFO queue of intent messages; openScreenOnTapOfNotification appends to it and each
     * notificationData call removes one from the front.
     */
    private var notificationDataList = ArrayList<RemoteMessage>()
    /**
     * Holds the most recently parsed arguments of an app-to-app call. Until the first successful
     * parse it is uninitialised, and reading it then throws UninitializedPropertyAccessException.
     */
    private lateinit var jsonObject: JSONObject

    init {
        // Runs during construction after the fields declared above it and before
        // lifecycleRegistry, because Kotlin runs initialisers in declaration order.
        instance = this
    }

    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * Kept as the string true or false because it is written straight into the string map handed
     * to Dart; joinCall sets it and the next notificationData read resets it.
     */
    private var isJoin = "false"

    /**
     * Assigned in configureFlutterEngine. showToast, startTimer, hangup and
     * closeRequestNotification throw UninitializedPropertyAccessException if called before that.
     */
    private lateinit var binaryMessenger: BinaryMessenger

    /**
     * This is the mirror of setScreenOnFlag(): the window flags it always adds are cleared. API 27
     * and up also reset the activity-level lock-screen settings; older versions clear the same
     * window flags again.
     */
    private fun clearScreenOnFlag() {
        window.clearFlags(
            (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        )

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(false)
            setTurnScreenOn(false)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }


    /**
     * Registers the Dart-to-native handler for CHANNEL. Each call first refreshes jsonObject, then
     * dispatches on the method name.
     */
    private fun handleAppToAppMethodChannel(flutterEngine: FlutterEngine) {
        MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            CHANNEL
        ).setMethodCallHandler { call, result ->

            Log.d(TAG, "method :: ${call.method}")

            // Only arguments whose string form contains a brace are parsed. Plain strings, such as
            // the arguments of userAccessToken and userNumber, leave jsonObject as it was, and a
            // parse error is swallowed with the same result.
            if (call.arguments != null && call.arguments.toString()
                    .contains("{")
            ) {
                try {
                    val str = call.arguments.toString()
                    jsonObject = JSONObject(str)
                } catch (e: Exception) {
                }

            }

            // Fetched once per call; every branch below uses this one connection object.
            val webRtcConnectionClass = WebRtcConnectionClass.getWebRtcConnectionClassInstance()

                // Only muteCall, joinCall, playRingtone, stopRingtone and onSpeaker send a result
                // back to Dart. The other branches, and unknown method names, return without a
                // reply.
                when (call.method) {
                    "initiateCall" -> {

                        println(call.arguments)

                        // Resets the shared isBye flag before a new outgoing call starts.
                        MyFirebaseMessagingService.isBye = false

                        // getString throws JSONException when a key is absent, so userId, flatId,
                        // societyId, childRequestId and token are required here; nonce is the only
                        // key checked with has first.
                        Log.d(TAG, "userId:" + jsonObject.getString("userId"))
                        Log.d(TAG, "flatId:" + jsonObject.getString("flatId"))
                        Log.d(TAG, "token: <redacted>")
                        Log.d(TAG, "societyId:" + jsonObject.getString("societyId"))

                        if (jsonObject.has("nonce")) {
                            Log.d(TAG, "nonce:" + jsonObject.getString("nonce"))
                        }

                        Log.d(TAG, "childRequestId:" + jsonObject.getString("childRequestId"))


                        // The placeholder NA becomes an empty string. For example, flatId NA
                        // yields "", while flatId A-101 is kept as it is.
                        val flatId =
                            if (jsonObject.getString("flatId").equals("NA")) "" else jsonObject.getString(
                                "flatId"
                            )

                        // nonce is optional: an absent key and the value NA both give an empty
                        // string.
                        val nonce =
                            if (jsonObject.has("nonce")) {
                                if (jsonObject.getString("nonce").equals("NA")) "" else jsonObject.getString(
                                    "nonce"
                                )
                            } else {
                                ""
                            }

                        val childRequestId = jsonObject.getString("childRequestId")
                        val societyId = jsonObject.getString("societyId")

                        val token = jsonObject.getString("token")
                        val userId = jsonObject.getString("userId")


                        val residentData = ResidentData(
                            childRequestId,
                            flatId,
                            societyId,
                            token,
                            nonce,
                            userId
                        )
                        if (jsonObject.has("profile_pic")) {
                            val profilePic = jsonObject.getString("profile_pic")
                            // Only the exact value http is blanked. A full URL that starts with
                            // http is kept, because equals compares the whole string.
                            residentData.profilepic = if (profilePic.equals("http")) "" else profilePic
                            Log.d(TAG, "profile pic ${residentData.profilepic}")
                        }
                        // The socket is connected before the create statement is emitted. This
                        // activity is passed alongside the Flutter context.
                        webRtcConnectionClass.connectToSocket(
                            context, residentData, this
                        )
                        webRtcConnectionClass.emitCreateStatement(residentData)


                    }

                    "socketConnection" -> {
                        // Opens the socket with only a token; every other ResidentData field is an
                        // empty string.
                        val token = jsonObject.getString("token")

                        val residentData = ResidentData("", "", "", token, "", "")
                        webRtcConnectionClass.connectToSocket(
                            context,
                            residentData,
                            this
                        )
                    }

                    "muteCall" -> result.success(webRtcConnectionClass.muteCall())


                    "declineCall" -> {

                        // Decline tears down local call state first: isBye is reset, the
                        // screen-wake flags are cleared and the ringtone is stopped before the
                        // decline is emitted.
                        MyFirebaseMessagingService.isBye = false

                        clearScreenOnFlag()
                        MyFirebaseMessagingService.stopPlayingRingtone()

                        Log.d(TAG, "userId:" + jsonObject.getString("userId"))
                        Log.d(TAG, "flatId:" + jsonObject.getString("flatId"))
                        Log.d(TAG, "token: <redacted>")
                        Log.d(TAG, "societyId:" + jsonObject.getString("societyId"))
                        Log.d(TAG, "childRequestId:" + jsonObject.getString("childRequestId"))

                        val flatId =
                            if (jsonObject.getString("flatId").equals("NA")) "" else jsonObject.getString(
                                "flatId"
                            )
                        val childRequestId = jsonObject.getString("childRequestId")
                        val societyId = jsonObject.getString("societyId")
                        val token = jsonObject.getString("token")
                        val userId = jsonObject.getString("userId")


                        // Decline, join and hangup do not carry a nonce; an empty string is passed
                        // in its place.
                        val residentData = ResidentData(
                            childRequestId, flatId, societyId, token, "", userId
                        )

                        webRtcConnectionClass.emitDeclineCall(
                            residentData
                        )


                    }

                    "joinCall" -> {
                        // Follows the same connect-then-emit order as initiateCall, but emits a
                        // join statement and copies the initiator ids only when those keys are
                        // present.
                        MyFirebaseMessagingService.stopPlayingRingtone()
                        Log.d(TAG, "InJoin...............")
                        Log.d(TAG, "userId:" + jsonObject.getString(("userId")))
                        Log.d(TAG, "flatId:" + jsonObject.getString("flatId"))
                        Log.d(TAG, "token: <redacted>")
                        Log.d(TAG, "societyId:" + jsonObject.getString("societyId"))
                        Log.d(TAG, "childRequestId:" + jsonObject.getString("childRequestId"))

                        val flatId =
                            if (jsonObject.getString("flatId").equals("NA")) "" else jsonObject.getString(
                                "flatId"

                            )
                        val childRequestId = jsonObject.getString("childRequestId")
                        val societyId = jsonObject.getString("societyId")
                        val token = jsonObject.getString("token")
                        val userId = jsonObject.getString("userId")

                        val residentData = ResidentData(
                            childRequestId,
                            flatId,
                            societyId,
                            token,
                            "",
                            userId
                        )
                        if (jsonObject.has("initiatorUserId"))
                            residentData.initiatorUserId = jsonObject.getString("initiatorUserId")
                        if(jsonObject.has("initiatorFlatId"))
                            residentData.initiatorFlatId = jsonObject.getString("initiatorFlatId")
                        webRtcConnectionClass.connectToSocket(
                            context,
                            residentData,
                            this
                        )
                        webRtcConnectionClass.emitJoinStatement(residentData)
                        // The reply value is the method name itself.
                        result.success("joinCall")
                    }

                    "hangupCall" -> {
                        // Like declineCall, this clears the screen flags and stops the ringtone
                        // before emitting; unlike declineCall, it leaves isBye unchanged.
                        clearScreenOnFlag()
                        MyFirebaseMessagingService.stopPlayingRingtone()
                        Log.d(TAG, "userId:" + jsonObject.getString(("userId")))
                        Log.d(TAG, "flatId:" + jsonObject.getString("flatId"))
                        Log.d(TAG, "token: <redacted>")
                        Log.d(TAG, "societyId:" + jsonObject.getString("societyId"))
                        Log.d(TAG, "childRequestId:" + jsonObject.getString("childRequestId"))


                        val flatId =
                            if (jsonObject.getString("flatId").equals("NA")) "" else jsonObject.getString(
                                "flatId"
                            )
                        val childRequestId = jsonObject.getString("childRequestId")
                        val societyId = jsonObject.getString("societyId")
                        val token = jsonObject.getString("token")
                        val userId = jsonObject.getString("userId")


                        webRtcConnectionClass.emitHangupCall(
                            ResidentData(
                                childRequestId,
                                flatId,
                                societyId,
                                token,
                                "",
                                userId
                            )
                        )
                    }

                    "closeNotification" -> {
                        // Cancels every notification this app has posted, not only the call
                        // notification.
                        NotificationManagerCompat.from(this).cancelAll()
                    }

                    "playRingtone" -> {
                        MyFirebaseMessagingService.playRingtone()
                        result.success(true)
                    }

                    "stopRingtone" -> {
                        MyFirebaseMessagingService.stopPlayingRingtone()
                        result.success(true)
                    }

                    "onSpeaker" -> {
                        result.success(webRtcConnectionClass.onSpeaker())
                    }

                    "userAccessToken" -> {
                        // Stores the raw argument string under userAccessToken in the private
                        // JIO_GATE preferences, and joinCall later reads it back as the socket
                        // token. apply writes to disk asynchronously.
                        val sharedPreferences =
                            getSharedPreferences("JIO_GATE", Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor.putString("userAccessToken", call.arguments.toString())
                        editor.apply()
                    }

                    "userNumber" -> {
                        val sharedPreferences =
                            getSharedPreferences("JIO_GATE", Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        editor.putString("userNumber", call.arguments.toString())
                        editor.apply()
                    }

                    "stopService" -> {
                        // Stops CallerService's timer through its companion, then stops the
                        // service.
                        CallerService.stopTimer()
                        stopService(Intent(this, CallerService::class.java))
                    }

                    "startService" -> {
                        val serviceIntent = Intent(this, CallerService::class.java)
                        // From API 26 a background start must go through startForegroundService,
                        // which then requires the service to call startForeground promptly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            startForegroundService(serviceIntent)
                        } else {
                            startService(serviceIntent)
                        }
                    }
                }
            }
    }

    /**
     * Registers the handler through which Dart pulls queued intent messages. Methods other than
     * notificationData get no reply.
     */
    private fun handleNotificationChannel(flutterEngine: FlutterEngine) {
        Log.d(TAG, "handleNotificationChannel :: ")
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, NOTIFICATION_CHANNEL)
            .setMethodCallHandler { call, result ->
                Log.d(TAG, call.method)
                if (call.method == "notificationData") {
                    clearScreenOnFlag()
                    Log.d(TAG, "${intent == null}")
                    // An empty queue answers null, which tells Dart that no intent message is
                    // pending.
                    if (notificationDataList.isEmpty()) {
                        result.success(null)
                    } else {
                        // Takes the oldest message and sets isJoinCalled in its data from isJoin,
                        // then resets isJoin. Example: joinCall sets isJoin to true, so the next
                        // read returns isJoinCalled true and a later queued message returns false.
                        val value = notificationDataList[0]
                        Log.d(TAG, "${value.data}")
                        notificationDataList.removeAt(0)
                        value.data["isJoinCalled"] = isJoin
                        isJoin = "false"
                        result.success(value.data)
                        Log.d(TAG, "done ........................ ${value.data}")
                    }
                }
            }
    }

    /**
     * Joins a call straight from notification data, without a joinCall from Dart. It sets isJoin,
     * tells Dart to continueCalling with the same data, and connects and emits the join using the
     * saved access token. receiverFlatId NA becomes empty, while a missing receiverFlatId stays
     * null.
     */
    private fun joinCall(data: MutableMap<String, String>) {
        isJoin = "true"
        val flatId =
            if (data["receiverFlatId"].equals("NA")) "" else data["receiverFlatId"]
        Log.d(TAG, "continueCalling")
        runOnUiThread(Runnable {

            // Throws NullPointerException if no engine is attached to the activity when the
            // runnable runs.
            MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!, CHANNEL)
                .invokeMethod("continueCalling", data)

            val sharedPreferences =
                getSharedPreferences("JIO_GATE", Context.MODE_PRIVATE)
            // Falls back to an empty string when no token has been saved.
            val token = sharedPreferences.getString("userAccessToken", "")

            val residentData = ResidentData(
                data["childRequestId"],
                flatId,
                data["societyId"],
                token,
                "",
                data["userId"]
            )
            residentData.initiatorUserId = data["initiatorUserId"]
            residentData.initiatorFlatId = data["initiatorFlatId"]



            val webRtcConnectionClass = WebRtcConnectionClass.getWebRtcConnectionClassInstance()
            webRtcConnectionClass.connectToSocket(
                this.context,
                residentData,
                this
            )
            webRtcConnectionClass.emitJoinStatement(residentData)
        })
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Plugins are registered first. The launch intent is routed before binaryMessenger is
        // assigned; openScreenOnTapOfNotification reads the messenger from flutterEngine, so it
        // does not depend on that field.
        GeneratedPluginRegistrant.registerWith(flutterEngine)
        Log.d(
            TAG,
            ".............method channel......." + intent.hasExtra("appToAppData") + ".." + (intent != null)
        )

        openScreenOnTapOfNotification(intent)
        binaryMessenger = flutterEngine.dartExecutor.binaryMessenger

        setAnalyticsChannel(flutterEngine)
        handleAppToAppMethodChannel(flutterEngine)
        handleNotificationChannel(flutterEngine)
    }

    /**
     * Routes an intent by the extra it carries: appToAppData (a call message), approve-deny (a
     * visitor request) or, otherwise, notificationData. The first two are queued for the
     * notificationData pull and pushed to Dart; the third is only pushed, and nothing is sent when
     * it is absent.
     */
    private fun openScreenOnTapOfNotification(intent: Intent) {
        Log.d(TAG, ".........openScreenOnTapOfNotification ${intent.dataString}")
        if (intent.hasExtra("appToAppData")) {
            val remoteMessage = intent.extras?.getParcelable<RemoteMessage>("appToAppData")
            // Throws NullPointerException if the extra is present but yields no RemoteMessage. The
            // message is queued before callType is inspected, so it stays queued whatever the
            // type.
            notificationDataList.add(remoteMessage!!)
            val callType = remoteMessage.data["callType"]
            Log.d(TAG, "CALLTYPE ..... $callType and isJoin = ${intent.getBooleanExtra("isJoinClick", false)}")
            try {

                // generate wakes the screen; a join tap joins directly, and otherwise Dart is told
                // to show the incoming call. missed clears the flags and opens the call log. Any
                // other callType only leaves the message queued.
                if (callType == "generate") {
                    setScreenOnFlag()
                    if(intent.getBooleanExtra("isJoinClick", false)){
                        MyFirebaseMessagingService.stopPlayingRingtone()
                        joinCall(remoteMessage.data)
                    } else {
                        runOnUiThread(Runnable {

                            MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!, NOTIFICATION_CHANNEL)
                                .invokeMethod("apptoapp", remoteMessage.data)
                        })
                    }

                } else if (callType == "missed") {
                    clearScreenOnFlag()

                    MyFirebaseMessagingService.stopPlayingRingtone()
                    MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!, NOTIFICATION_CHANNEL)
                        .invokeMethod("openCallLog", remoteMessage.data)
                }

            } catch (e: Exception) {
                // Any failure while routing a call message undoes the screen-wake flags before it
                // is logged.
                clearScreenOnFlag()

                Log.e(TAG, ".........${e.localizedMessage}")
            }

        } else if (intent.hasExtra("approve-deny")) {
            // A visitor request wakes the screen, is queued and is handed to Dart to open the
            // visitor screen.
            setScreenOnFlag()
            val remoteMessage = intent.extras?.getParcelable<RemoteMessage>("approve-deny")

            notificationDataList.add(
                remoteMessage!!
            )
            MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!, NOTIFICATION_CHANNEL)
                .invokeMethod("openVisitorScreen", remoteMessage.data)

        } else {
            // Plain notification taps clear any wake flags first, even when no notificationData
            // extra turns out to be present.
            clearScreenOnFlag()
            val remoteMessage = intent.extras?.getParcelable<RemoteMessage>("notificationData")
            Log.d(TAG, "notification else==  ${remoteMessage?.data}")
            System.out.print("notificationData is " + remoteMessage?.data)
            if (remoteMessage == null) {
                return
            }
            MethodChannel(flutterEngine?.dartExecutor?.binaryMessenger!!, NOTIFICATION_CHANNEL)
                .invokeMethod("notification_click", remoteMessage.data)
        }

    }


    /**
     * Plugins that observe this lifecycle see the events forwarded by the callbacks below.
     */
    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    // The registry that getLifecycle hands to plugins follows the activity's own callbacks.
    override fun onStart() {
        super.onStart()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME)
    }

    /**
     * Start and resume are forwarded after the super call, and pause, stop and destroy before it.
     * Observers therefore see the registry move up after the activity does and move down before
     * it.
     */
    override fun onPause() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        super.onPause()
    }

    override fun onStop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        super.onStop()
    }

    override fun onDestroy() {
        // Screen-wake flags are dropped before the registry reaches ON_DESTROY.
        clearScreenOnFlag()
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY)

        super.onDestroy()
    }

    /**
     * Handles an intent delivered to the running activity the same way as the launch intent.
     * getIntent is not replaced here, so code that reads intent still sees the launch intent.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        Log.d(TAG, ".............onNewIntent.......")
        openScreenOnTapOfNotification(intent)


    }

    /**
     * Each of these push methods posts to the UI thread and builds a new MethodChannel on the
     * stored binaryMessenger, so callers on other threads can use them.
     */
    fun showToast(message: String) {
        Log.d(TAG, "apptoapp_show_toast:: $message")
        runOnUiThread {
            MethodChannel(
                binaryMessenger,
                CHANNEL
            ).invokeMethod("apptoapp_show_toast", message)

        }
    }

    /**
     * Logs under the hangup label but invokes startTimer on the Dart side.
     */
    fun startTimer(message: String){
        Log.d(TAG, "apptoapp_hangup:: $message")
        runOnUiThread {
            MethodChannel(
                    binaryMessenger,
                    CHANNEL
            ).invokeMethod("startTimer", message)

        }
    }

    fun hangup(message: String) {
        Log.d(TAG, "apptoapp_hangup message:: $message")
        runOnUiThread {
            MethodChannel(
                binaryMessenger,
                CHANNEL
            ).invokeMethod("apptoapp_hangup", message)

        }
    }

    fun closeRequestNotification() {
        runOnUiThread {
            MethodChannel(
                binaryMessenger,
                NOTIFICATION_CHANNEL
            ).invokeMethod("closeNotificationView", "")

        }
    }

    /**
     * Unlike the methods above, it reads the messenger from flutterEngine. It throws
     * NullPointerException inside the runnable when no engine is attached, rather than depending
     * on binaryMessenger.
     */
    private fun sendFcmToken(token: String) {
        runOnUiThread {
            MethodChannel(
                flutterEngine?.dartExecutor?.binaryMessenger!!,
                NOTIFICATION_CHANNEL
            ).invokeMethod("sendFcmToken", token)

        }
    }

    /**
     * Answers analytics calls from Dart. Null arguments give error 400, unknown methods give
     * notImplemented, and each recognised method ends in success(true) once its arguments are
     * unpacked.
     */
    private fun setAnalyticsChannel(flutterEngine: FlutterEngine) {
        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, ANALYTICS_CHANNEL)
            .setMethodCallHandler { call, result ->
                when {
                    "initialise" == call.method -> {
                        // initialise expects a list of at least four items: three strings followed
                        // by a HashMap. Any other shape throws on the cast or the index before a
                        // reply is sent.
                        val args = call.arguments as List<*>? ?: run {
                            result.error("400", "invalid arguments", null)
                            return@setMethodCallHandler
                        }

                        val token = args[0] as String
                        val userId = args[1] as String
                        val password = args[2] as String
                        val optionalValues = args[3] as HashMap<*, *>

                    }

                    "renewSession" == call.method -> {
                        val args = call.arguments as List<*>? ?: run {
                            result.error("400", "invalid arguments", null)
                            return@setMethodCallHandler
                        }

                        // renewSession expects a list of at least three strings.
                        val userId = args[0] as String
                        val password = args[1] as String
                        val optionalValues = args[2] as String

                    }

                    "sendCustomEvent" == call.method -> {
                        val args = call.arguments as List<*>? ?: run {
                            result.error("400", "invalid arguments", null)
                            return@setMethodCallHandler
                        }

                        // sendCustomEvent expects an event name and a map, and the map's entries
                        // are copied into a new HashMap.
                        val eventName: String = args[0] as String
                        val map: Map<*, *> = args[1] as Map<*, *>
                        val eventData = HashMap<Any?, Any?>()
                        eventData.putAll(map)
                    }

                    "sendEndEvent" == call.method -> {
                    }

                    else -> {
                        result.notImplemented()
                        // Returns early so that notImplemented is not followed by the success call
                        // below, since a method call may be answered only once.
                        return@setMethodCallHandler
                    }
                }

                result.success(true)


            }

    }

    /**
     * Wakes the screen and lets the activity show over the lock screen; clearScreenOnFlag removes
     * the same set of flags.
     */
    private fun setScreenOnFlag() {
        window.addFlags(
            (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                    or WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        )
        Log.d(TAG, "turn on screen flag")
        //To Turn on Device Screen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
            window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }


}
