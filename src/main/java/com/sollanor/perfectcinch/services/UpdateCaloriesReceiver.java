/*
 * Turns each broadcast it receives into a start of GoogleFitService with request type
 * REQUEST_UPDATE_CALORIES, holding a wake lock through startWakefulService. PreferenceReader and
 * AlarmHelper receive the context before the service is started.
 */
package com.sollanor.perfectcinch.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.sollanor.perfectcinch.helpers.AlarmHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;

public class UpdateCaloriesReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = "PerfectCinch";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Alarm fired to update calories yesterday.");

        PreferenceReader.createInstance(context);
        AlarmHelper.setContext(context);

        Intent updateIntent = new Intent(context, GoogleFitService.class);
        updateIntent.putExtra("requestType", GoogleFitService.REQUEST_UPDATE_CALORIES);
        Log.d(TAG, "Starting update service.");
        startWakefulService(context, updateIntent);

    }
}
