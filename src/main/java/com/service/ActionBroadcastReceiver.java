/*
 * Turns taps on notification buttons into their effects. ALLOW, DECLINE and PARCEL_AT_GATE post
 * the serialized NotificationResponseRequest to notification/response on a background thread, then
 * dismiss the notification, silence the ringtone and close the request screen. CLOSE only
 * dismisses and silences. DECLINE_ACTION rebuilds the call's ResidentData from the pushed payload
 * and sends a decline over the signalling socket, and JOIN_ACTION hands every extra on to
 * MainActivity. Each broadcast reads the notification id and the access token saved in the
 * JIO_GATE preferences once, and every branch shares them.
 */
package com.service;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.api.GetApiUrl;
import com.galsavik.jiogte_2.MainActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.model.NotificationResponseRequest;
import com.model.ResidentData;
import com.socket.WebRtcConnectionClass;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Handles the buttons of the request and call notifications that MyFirebaseMessagingService posts.
 */
public class ActionBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "ActionBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives 0, so the cancel calls below would target notification id 0.
        int notificationId = intent.getIntExtra("notificationId", 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        SharedPreferences preferences = context.getSharedPreferences("JIO_GATE", Context.MODE_PRIVATE);
        // Empty when no token was ever saved. It then travels as an empty token header and an
        // empty token in ResidentData.
        String token = preferences.getString("userAccessToken", "");
        Log.d(TAG, "action " + intent.getAction());

        // String.valueOf turns a null action into "null", which matches no case. A broadcast
        // without an action therefore does nothing instead of throwing on a switch over null.
        switch (String.valueOf(intent.getAction())) {
            case "ALLOW":
            case "DECLINE":
            case "PARCEL_AT_GATE":
                NotificationResponseRequest request = (NotificationResponseRequest) intent.getSerializableExtra("request");
                // Android refuses network I/O on the main thread, so the POST runs on its own
                // thread. The steps after it go ahead at once, without waiting for the server's
                // answer.
                new Thread(() -> sendResponse(request, token)).start();
                notificationManager.cancel(notificationId);
                MyFirebaseMessagingService.stopPlayingRingtone();
                MainActivity.closeRequestNotificationScreen();
                break;
            case "CLOSE":
                notificationManager.cancel(notificationId);
                MyFirebaseMessagingService.stopPlayingRingtone();
                break;
            case "DECLINE_ACTION":
                MyFirebaseMessagingService.stopPlayingRingtone();
                notificationManager.cancel(notificationId);
                // The ids are read as MainActivity.joinCall reads them for the same call.
                Map<String, String> data = ((RemoteMessage) intent.getParcelableExtra("appToAppData")).getData();
                // A receiver flat id of "NA" becomes "". For example, receiverFlatId "NA" gives
                // flat "", while "A-101" passes through unchanged.
                ResidentData residentData = new ResidentData(data.get("childRequestId"),
                        "NA".equals(data.get("receiverFlatId")) ? "" : data.get("receiverFlatId"),
                        data.get("societyId"), token, "", data.get("userId"));
                residentData.setInitiatorUserId(data.get("initiatorUserId"));
                residentData.setInitiatorFlatId(data.get("initiatorFlatId"));
                // emitDeclineCall copies this token into the signalling client itself, so a
                // decline works even though connectToSocket never ran for this call.
                WebRtcConnectionClass.getWebRtcConnectionClassInstance().emitDeclineCall(residentData);
                break;
            case "JOIN_ACTION":
                Intent activityIntent = new Intent(context, MainActivity.class);
                // Starting an activity from a receiver's context needs FLAG_ACTIVITY_NEW_TASK.
                activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Copies every extra, including appToAppData and isJoinClick, so MainActivity gets
                // the same payload the notification carried.
                activityIntent.putExtras(intent);
                context.startActivity(activityIntent);
                notificationManager.cancel(notificationId);
                break;
        }
    }

    /** Posts the resident's decision to the API, off the main thread. */
    private void sendResponse(NotificationResponseRequest request, String token) {
        try {
            JSONObject body = new JSONObject();
            body.put("userNumber", request.getUserNumber());
            body.put("childRequestId", request.getChildRequestId());
            body.put("type", request.getType());
            HttpURLConnection connection = (HttpURLConnection) new URL(GetApiUrl.ENV_API_URL + "notification/response").openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("token", token);
            // The try block closes the body stream once it is written. getResponseCode below then
            // blocks until the server answers.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            Log.d(TAG, "notification/response answered " + connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            // Any failure, such as a refused connection or a null request, is only logged. The
            // decision is not retried.
            Log.e(TAG, "notification/response failed " + e.getLocalizedMessage());
        }
    }
}
