/*
 * Schedules three repeating alarms through AlarmManager: a daily calorie update in the 1 AM hour,
 * a heart-rate measurement request and an activity check, each a broadcast PendingIntent under its
 * own request code. setContext must run first, because it stores the context every method uses and
 * creates the PreferenceReader singleton that the frequency reads depend on. setupAllAlarms sets
 * all three, and the public overloads fetch the manager and set up one alarm. The heart-rate and
 * activity alarms are created only when no matching PendingIntent exists, or when the heart-rate
 * call is forced. Each is cancelled when its frequency reads as -1.
 */
package com.sollanor.perfectcinch.helpers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import com.sollanor.perfectcinch.services.RequestCheckActivity;
import com.sollanor.perfectcinch.services.RequestMeasurementReceiver;
import com.sollanor.perfectcinch.services.UpdateCaloriesReceiver;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class AlarmHelper {
    private static final String TAG = "Cinch:AlarmHelper";
    /**
     * Shared by all methods and null until setContext runs, so any setup call made before it fails
     * with a NullPointerException.
     */
    private static Context mContext = null;
    /**
     * The distinct request codes keep the three PendingIntents apart, and matching code and target
     * is how the NO_CREATE lookups find an alarm that already exists.
     */
    private static final int ALARM_CALORIE_ID = 143000;
    private static final int ALARM_HR_MONITOR_ID = 143001;
    private static final int ALARM_ACTIVITY_ID = 143002;

    public static void setContext(Context context) {
        mContext = context;
        // createInstance does nothing once the singleton exists, so a later context does not
        // replace the one PreferenceReader already holds.
        PreferenceReader.createInstance(mContext);
    }

    public static void setupAllAlarms(){
        Log.d(TAG, "Setting up all alarms.");
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        setupCalorieAlarm(manager);
        // force is false here, so a heart-rate alarm that is already scheduled keeps its timing
        // and next-update text.
        setupHeartRateAlarm(manager, false);
        setupActivityAlarm(manager);
    }


    private static void setupCalorieAlarm(AlarmManager manager) {
        Log.d(TAG, "Setting up calorie alarm.");

        //Next occurrence of the 1 AM hour
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());

        if (calendar.get(Calendar.HOUR_OF_DAY) >= 1) {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
        }
        // Only the hour is set, and minutes and seconds stay at the current time: at 14:20 the
        // first trigger is 01:20 tomorrow, and at 00:30 it is 01:30 today.
        calendar.set(Calendar.HOUR_OF_DAY, 1);

        Intent intent = new Intent(mContext, UpdateCaloriesReceiver.class);
        // FLAG_UPDATE_CURRENT reuses the PendingIntent with this request code, so repeated calls
        // replace the calorie alarm instead of adding a second one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mContext, ALARM_CALORIE_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
        Log.d(TAG, "Finished setting up calorie alarm.");
    }

    private static void setupActivityAlarm(AlarmManager manager){
        Log.d(TAG, "Setting up activity alarm.");
        // getActivityFrequency returns 30 when the notification preference is on and the passed
        // default when it is off, so -1 here means never.
        int freq = PreferenceReader.getInstance().getActivityFrequency(-1);
        if (freq != -1) {
            Log.d(TAG,"Activity check frequency isn't never");
            Intent checkActivity = new Intent(mContext, RequestCheckActivity.class);
            // FLAG_NO_CREATE returns null when no matching PendingIntent exists, which serves as
            // the "not scheduled" test. An existing alarm is left untouched, so its interval is
            // not changed here.
            PendingIntent checkActivityOnly = PendingIntent.getBroadcast(mContext, ALARM_ACTIVITY_ID, checkActivity, PendingIntent.FLAG_NO_CREATE);
            if (checkActivityOnly == null) {
                Log.d(TAG,"The activity alarm isn't already scheduled.");
                PendingIntent checkActivityIntent = PendingIntent.getBroadcast(mContext, ALARM_ACTIVITY_ID, checkActivity, PendingIntent.FLAG_UPDATE_CURRENT);
                // Converts minutes to milliseconds: a frequency of 30 gives 1,800,000 ms, which is
                // used as both the first delay and the repeat interval.
                long time = freq * 1000 * 60;
                manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, time, checkActivityIntent);
                Log.d(TAG,"Scheduled activity alarm.");
            }
        } else {
            Log.d(TAG,"Activity check frequency is 'never'. Cancelling the alarm.");
            Intent checkActivity = new Intent(mContext, RequestCheckActivity.class);
            PendingIntent checkActivityIntent = PendingIntent.getBroadcast(mContext, ALARM_ACTIVITY_ID, checkActivity, PendingIntent.FLAG_UPDATE_CURRENT);
            // cancel removes the alarm whose PendingIntent has the same target and request code,
            // so the one built just above is enough to find it.
            manager.cancel(checkActivityIntent);
            // Cancelled too, so the NO_CREATE lookup above schedules the alarm again later.
            checkActivityIntent.cancel();
            Log.d(TAG,"Activity check alarm cancelled.");
        }
    }

    /**
     * force skips the NO_CREATE check, so an existing heart-rate alarm is set again with the
     * current frequency and its next-update text is rewritten.
     */
    private static void setupHeartRateAlarm(AlarmManager manager, boolean force){
        Log.d(TAG, "Setting up heart rate alarm.");
        int freq = PreferenceReader.getInstance().getHrFrequency(-1);
        if (freq != -1) {
            Log.d(TAG,"Heart rate frequency is not 'never'.");
            Intent hr = new Intent(mContext, RequestMeasurementReceiver.class);
            PendingIntent hronly = PendingIntent.getBroadcast(mContext, ALARM_HR_MONITOR_ID, hr, PendingIntent.FLAG_NO_CREATE);
            if (hronly == null || force) {
                Log.d(TAG,"The heart rate alarm isn't already scheduled.");
                PendingIntent hrIntent = PendingIntent.getBroadcast(mContext, ALARM_HR_MONITOR_ID, hr, PendingIntent.FLAG_UPDATE_CURRENT);
                // With the 60 written by PreferenceReader.setDefaults, this is 60 × 60,000 =
                // 3,600,000 ms.
                long time = freq * 1000 * 60;
                manager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + time, time, hrIntent);
                Log.d(TAG,"Scheduled heart rate alarm.");
                // The next run is wall-clock now plus one interval, stored as formatted text under
                // the next-update preference. setInexactRepeating may deliver later than this.
                Date date = new Date(System.currentTimeMillis() + time);
                String textDate = DateFormat.getDateTimeInstance().format(date);
                PreferenceReader.getInstance().setNextUpdate(textDate);
                Log.d(TAG,"Updated UI with next update: "+textDate);
            }
        } else {
            Log.d(TAG,"Heart rate frequency is 'never'. Cancelling the alarm.");
            Intent hr = new Intent(mContext, RequestMeasurementReceiver.class);
            PendingIntent hrIntent = PendingIntent.getBroadcast(mContext, ALARM_HR_MONITOR_ID, hr, PendingIntent.FLAG_UPDATE_CURRENT);
            manager.cancel(hrIntent);
            Log.d(TAG,"Heart rate alarm cancelled.");
        }
    }

    /**
     * Looks up AlarmManager from the stored context, so setContext must have run.
     */
    public static void setupHeartRateAlarm(boolean force){
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        setupHeartRateAlarm(manager, force);
    }

    public static void setupActivityAlarm(){
        AlarmManager manager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        setupActivityAlarm(manager);
    }


}
