/*
 * Turns each broadcast it receives into a start of GoogleFitService with request type
 * REQUEST_CHECK_ACTIVITY. It uses startWakefulService so that a wake lock is held while the
 * service starts. PreferenceReader and AlarmHelper are given the context first.
 */
package com.sollanor.perfectcinch.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.sollanor.perfectcinch.helpers.AlarmHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;

/**
 *
 * Receives the alarm to check activity and starts the Google Fit service to do the check.
 *
 */
public class RequestCheckActivity extends WakefulBroadcastReceiver {

    public static final String TAG = "PerfectCinch";

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(TAG, "Alarm fired to check activity.");

        PreferenceReader.createInstance(context);
        AlarmHelper.setContext(context);

        Intent updateIntent = new Intent(context, GoogleFitService.class);
        updateIntent.putExtra("requestType", GoogleFitService.REQUEST_CHECK_ACTIVITY);
        Log.d(TAG, "Starting update service.");
        startWakefulService(context, updateIntent);

    }
}
