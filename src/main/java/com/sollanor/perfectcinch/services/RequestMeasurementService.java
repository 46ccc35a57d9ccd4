package com.sollanor.perfectcinch.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.ui.HeartRateFragment;

import java.text.DateFormat;
import java.util.Date;

import standin.Watch;

/**
 * Measures the heart rate once with the watch. Started without a reading, it asks the watch, whose
 * answer comes back to this service with the reading in "heartRate". Each step is told to the
 * heart rate page as a local "heartRateUpdate" broadcast.
 */
public class RequestMeasurementService extends IntentService {

    public RequestMeasurementService() {
        super("RequestMeasurementService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PreferenceReader.createInstance(getApplicationContext());
        PreferenceReader preferences = PreferenceReader.getInstance();
        Intent update = new Intent("heartRateUpdate");
        if (!intent.hasExtra("heartRate")) {
            preferences.setMonitoringNow(HeartRateFragment.MODE_ONE);
            update.putExtra("mode", HeartRateFragment.MODE_ONE);
            Watch.measureHeartRate(this, new Intent(this, RequestMeasurementService.class));
        } else {
            int heartRate = intent.getIntExtra("heartRate", -1);
            preferences.setLastHeartRate(heartRate);
            if (heartRate > 0) {
                preferences.setLastUpdate(DateFormat.getDateTimeInstance().format(new Date()));
                Intent record = new Intent(this, GoogleFitService.class);
                record.putExtra("requestType", GoogleFitService.REQUEST_RECORD_HEART_RATE);
                record.putExtra("heartRate", heartRate);
                startService(record);
            }
            // The repeating alarm comes round again one interval from now.
            int minutes = preferences.getHrFrequency(-1);
            if (minutes != -1) {
                preferences.setNextUpdate(DateFormat.getDateTimeInstance().format(
                        new Date(System.currentTimeMillis() + minutes * 60 * 1000L)));
            }
            preferences.setMonitoringNow(HeartRateFragment.MODE_NONE);
            update.putExtra("mode", HeartRateFragment.MODE_NONE);
            update.putExtra("heartRate", heartRate);
            update.putExtra("lastUpdate", preferences.getLastUpdate());
            update.putExtra("nextUpdate", preferences.getNextUpdate());
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(update);
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }
}
