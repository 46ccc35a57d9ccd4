/*
 * Serves each Google Fit request on the IntentService worker thread, one intent at a time.
 * onHandleIntent reads the request type, calls GoogleFit directly or through total, putHistory,
 * updateCalories or checkActivity, and gathers the results as extras of a "fitHistory" intent. It
 * broadcasts that intent locally only when some extra was put. Day ranges start at local midnight
 * from startOfToday and span ONE_DAY. History answers hold hellocharts columns plus the first
 * charted day's start time, which the pages use to label the days.
 */
package com.sollanor.perfectcinch.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.sollanor.perfectcinch.helpers.CalculationHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.ui.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.util.ChartUtils;
import standin.GoogleFit;

/**
 * Answers the pages' requests for Google Fit data. Each request is an intent with an int extra
 * "requestType"; the answer is a local broadcast with the action "fitHistory".
 */
public class GoogleFitService extends IntentService {
    private static final String TAG = "PerfectCinch:Fit";

    /**
     * Request codes for the "requestType" extra; any other value, including the -1 default for a
     * missing extra, matches no case, puts no extra and so sends no broadcast.
     */
    public static final int REQUEST_CONNECT = 1;
    public static final int REQUEST_STEP_HISTORY = 2;
    public static final int REQUEST_STEPS_TODAY = 3;
    public static final int REQUEST_CALORIE_HISTORY = 4;
    public static final int REQUEST_UPDATE_CALORIES = 5;
    public static final int REQUEST_CALORIES_TODAY = 6;
    public static final int REQUEST_HEART_RATE_HISTORY = 7;
    public static final int REQUEST_DISCONNECT = 8;
    public static final int REQUEST_CHECK_ACTIVITY = 9;
    public static final int REQUEST_RECORD_HEART_RATE = 10;

    /**
     * Data type names passed to GoogleFit.read and GoogleFit.insert; calories are kept as three
     * separate types, so the calorie history charts them as three subcolumns in this order.
     */
    public static final String TYPE_STEPS = "steps";
    public static final String TYPE_RUNNING_DISTANCE = "distance.running";
    public static final String TYPE_CALORIES_BASE = "calories.base";
    public static final String TYPE_CALORIES_WALKING = "calories.walking";
    public static final String TYPE_CALORIES_RUNNING = "calories.running";
    public static final String TYPE_HEART_RATE = "heart_rate";

    /**
     * One day in milliseconds, 86,400,000; days are stepped by this fixed length from local
     * midnight.
     */
    private static final long ONE_DAY = 24 * 60 * 60 * 1000L;
    /**
     * The history goes back this many days, and starts at the first of them that has data.
     */
    private static final int HISTORY_DAYS = 30;
    /**
     * Notification id of the activity reminder; posting again with the same id replaces the
     * earlier reminder instead of adding a second one.
     */
    private static final int NOTIFICATION_ACTIVITY = 1;

    public GoogleFitService() {
        super("GoogleFitService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Created on every intent because alarm receivers can start this service when no activity
        // has set up the preferences.
        PreferenceReader.createInstance(getApplicationContext());
        int requestType = intent.getIntExtra("requestType", -1);
        Intent answer = new Intent("fitHistory");
        // Computed once, so every case of this request uses the same day boundaries.
        long today = startOfToday();
        try {
            switch (requestType) {
                case REQUEST_CONNECT:
                    GoogleFit.connect(this);
                    answer.putExtra("connected", GoogleFit.isConnected(this));
                    break;
                case REQUEST_STEP_HISTORY:
                    putHistory(answer, "stepHistory", false, TYPE_STEPS);
                    break;
                case REQUEST_STEPS_TODAY:
                    // One bucket covering the whole of today, truncated to whole steps.
                    answer.putExtra("stepsToday", (int) total(TYPE_STEPS, today, today + ONE_DAY));
                    break;
                case REQUEST_CALORIE_HISTORY:
                    putHistory(answer, "calorieHistory", false, TYPE_CALORIES_BASE, TYPE_CALORIES_WALKING, TYPE_CALORIES_RUNNING);
                    break;
                case REQUEST_UPDATE_CALORIES:
                    // Stores calories for yesterday, the full day that ends at today's midnight.
                    updateCalories(today - ONE_DAY);
                    break;
                case REQUEST_CALORIES_TODAY:
                    // Uses the same "stepsToday" key as REQUEST_STEPS_TODAY and adds "runToday" as
                    // a double; no calorie figure is put.
                    answer.putExtra("stepsToday", (int) total(TYPE_STEPS, today, today + ONE_DAY));
                    answer.putExtra("runToday", (double) total(TYPE_RUNNING_DISTANCE, today, today + ONE_DAY));
                    break;
                case REQUEST_RECORD_HEART_RATE:
                    GoogleFit.insert(this, TYPE_HEART_RATE, System.currentTimeMillis(), intent.getIntExtra("heartRate", -1));
                    // The answer is the history with the new reading.
                case REQUEST_HEART_RATE_HISTORY:
                    // Heart rate is averaged per day, since a sum of beats-per-minute readings
                    // would grow with the number of readings.
                    putHistory(answer, "heartRateHistory", true, TYPE_HEART_RATE);
                    break;
                case REQUEST_DISCONNECT:
                    GoogleFit.disconnect(this);
                    break;
                case REQUEST_CHECK_ACTIVITY:
                    checkActivity();
                    break;
            }
        } catch (IllegalStateException e) {
            // Only IllegalStateException is caught. A failed connect still answers "connected"
            // false, so the welcome screen can react, while any other request is broadcast only if
            // it put an extra before failing.
            Log.w(TAG, "Google Fit request " + requestType + " failed", e);
            if (requestType == REQUEST_CONNECT) {
                answer.putExtra("connected", false);
            }
        }
        // Calorie updates, disconnects and activity checks put no extras, so they broadcast
        // nothing.
        if (answer.getExtras() != null) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
        }
        // Releases the wake lock of the alarm receivers' requests; other intents hold none.
        WakefulBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Local midnight today in the default time zone, found by zeroing the hour, minute, second and
     * millisecond of the current time.
     */
    private static long startOfToday() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Asks for a single bucket as long as the whole range, so the first bucket's total is the sum
     * from start to end; for today, start is midnight and the bucket length is ONE_DAY.
     */
    private float total(String dataType, long start, long end) {
        return GoogleFit.read(this, dataType, start, end, end - start).get(0).total;
    }

    /**
     * One column a day from the first day with data to today, with one subcolumn for each data
     * type: the day's total, or with average the mean of the day's points.
     */
    private void putHistory(Intent answer, String extra, boolean average, String... dataTypes) {
        // end is tomorrow's midnight and start is 30 days earlier, so day index 0 is 29 days ago
        // and index 29 is today.
        long end = startOfToday() + ONE_DAY;
        long start = end - HISTORY_DAYS * ONE_DAY;
        List<List<GoogleFit.Bucket>> days = new ArrayList<>();
        // Starts past the last index; if no type has data on any day it stays 30, the column list
        // is empty and the first-day time equals end.
        int firstDay = HISTORY_DAYS;
        for (String dataType : dataTypes) {
            List<GoogleFit.Bucket> buckets = GoogleFit.read(this, dataType, start, end, ONE_DAY);
            // Scans only the days before the earliest found so far, and setting firstDay ends the
            // loop; for example, steps first seen at day 10 and walking calories at day 4 give 4.
            for (int day = 0; day < firstDay; day++) {
                if (buckets.get(day).count > 0) {
                    firstDay = day;
                }
            }
            days.add(buckets);
        }
        ArrayList<Column> columns = new ArrayList<>();
        for (int day = firstDay; day < HISTORY_DAYS; day++) {
            List<SubcolumnValue> values = new ArrayList<>();
            for (int type = 0; type < dataTypes.length; type++) {
                GoogleFit.Bucket bucket = days.get(type).get(day);
                // With average, a day without points keeps its total instead of being divided by
                // zero; a total of 216 over 3 readings charts as 72.
                float value = average && bucket.count > 0 ? bucket.total / bucket.count : bucket.total;
                // The colour is chosen by the data type's position, so each type keeps one colour
                // in every column.
                values.add(new SubcolumnValue(value, ChartUtils.COLORS[type]));
            }
            columns.add(new Column(values));
        }
        answer.putExtra(extra, columns);
        // Start of the first charted day, start plus 25 days when firstDay is 25;
        // HeartRateChartFragment adds a day per column from it to label the axis.
        answer.putExtra("stepHistoryFirstBucketFound", start + firstDay * ONE_DAY);
        answer.putExtra("serverData", true);
    }

    /**
     * Stores the day's base, walking and running calories at the day's start, over any stored
     * before, so that the calorie history holds the day.
     */
    private void updateCalories(long day) {
        CalculationHelper calculation = CalculationHelper.getInstance();
        int baseCalories = calculation.getBaseCalories();
        // A negative base from CalculationHelper means there is no profile, and nothing is stored
        // for the day.
        if (baseCalories < 0) {
            Log.d(TAG, "No profile yet, so no calories for the day.");
            return;
        }
        int steps = (int) total(TYPE_STEPS, day, day + ONE_DAY);
        // Divided by 1000 to give kilometres for caloriesFromRun, so 5200 becomes 5.2.
        double runKm = total(TYPE_RUNNING_DISTANCE, day, day + ONE_DAY) / 1000.0;
        // All three values are stamped at the day's midnight, the same time putHistory's day
        // buckets start at, so each lands in that day's column.
        GoogleFit.insert(this, TYPE_CALORIES_BASE, day, baseCalories);
        GoogleFit.insert(this, TYPE_CALORIES_WALKING, day, calculation.netWalkingCalories(steps));
        GoogleFit.insert(this, TYPE_CALORIES_RUNNING, day, calculation.caloriesFromRun(runKm));
    }

    /**
     * Posts a reminder when no step was taken in the last activity period.
     */
    private void checkActivity() {
        // Period in minutes from the preferences, 30 when none is stored; 30 gives a window of
        // 1,800,000 ms that ends now.
        int minutes = PreferenceReader.getInstance().getActivityFrequency(30);
        long now = System.currentTimeMillis();
        if (total(TYPE_STEPS, now - minutes * 60 * 1000L, now) > 0) {
            return;
        }
        // Tapping the reminder opens MainActivity, and auto-cancel removes the reminder.
        PendingIntent open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle("Time to move")
                .setContentText("You haven't taken a step in the last " + minutes + " minutes.")
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ACTIVITY, notification);
    }
}
