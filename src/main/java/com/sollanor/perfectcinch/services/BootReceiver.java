/*
 * On any broadcast it receives, which it logs as the boot message, hands the context to
 * AlarmHelper before asking it to set up all alarms.
 */
package com.sollanor.perfectcinch.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sollanor.perfectcinch.helpers.AlarmHelper;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("Cinch", "Received boot message.");
        cinchBoot(context);

        Log.d("Cinch", "Finished boot tasks.");
    }

    private void cinchBoot(Context context) {
        AlarmHelper.setContext(context);
        AlarmHelper.setupAllAlarms();
    }
}
