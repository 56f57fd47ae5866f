/*
 * Starts MainActivity whenever this receiver gets a broadcast and logs the action; NEW_TASK is
 * added because the start comes from a receiver context, not an activity.
 */
package com.lorneno.ezcurrencydisplay;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class StartActivityOnBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Boot","Boot receiver "+intent.getAction().toString());
        Intent i = new Intent(context, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }
}
