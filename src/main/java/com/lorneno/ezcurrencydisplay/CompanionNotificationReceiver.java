/*
 * Shows the android.text extra of each received broadcast as a short toast and writes a debug log
 * entry.
 */
package com.lorneno.ezcurrencydisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class CompanionNotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.getStringExtra("android.title");
        String content = intent.getStringExtra("android.text");
        Toast.makeText(context, content, Toast.LENGTH_SHORT).show();
        Log.d("Notif","Received Notif");
    }
}
