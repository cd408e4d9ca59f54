package com.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

/**
 * Receives the "restartservice" broadcast of CallerService.onDestroy and starts the service again
 * while its timer still runs, that is, unless stopTimer ended the call first.
 */
public class Restarter extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (CallerService.timer == null) {
            return;
        }
        Log.i("Broadcast Listened", "Service tried to stop");
        Intent serviceIntent = new Intent(context, CallerService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }
    }
}
