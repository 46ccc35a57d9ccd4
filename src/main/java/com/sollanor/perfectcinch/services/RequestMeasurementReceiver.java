/*
 * Turns an alarm broadcast into a heart rate measurement: the preference and alarm helpers get
 * this context first, then RequestMeasurementService is started under a wake lock.
 */
package com.sollanor.perfectcinch.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.sollanor.perfectcinch.helpers.AlarmHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;

/**
 * Receives the heart rate alarm and starts the service that measures it.
 */
public class RequestMeasurementReceiver extends WakefulBroadcastReceiver {

    public static final String TAG = "PerfectCinch";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "Alarm fired to measure the heart rate.");

        PreferenceReader.createInstance(context);
        AlarmHelper.setContext(context);

        // The wake lock is released only when the service calls completeWakefulIntent with this
        // intent, after it sends its update broadcast.
        startWakefulService(context, new Intent(context, RequestMeasurementService.class));
    }
}
