/*
 * Singleton wrapper over the default SharedPreferences that turns stored values into typed getters
 * and setters and rebroadcasts every change as an Observable notification. createInstance must run
 * once before getInstance, which returns null until then. It registers the instance as a change
 * listener, so observers such as CalculationHelper reload after any key changes. Several numeric
 * settings are stored as strings and parsed on each read; the rest are stored directly as int,
 * long or boolean. Setters use apply, which writes asynchronously and still notifies the change
 * listener.
 */
package com.sollanor.perfectcinch.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Observable;

public class PreferenceReader extends Observable implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static PreferenceReader mInstance = null;

    private Context mContext = null;

    /**
     * Package-private, and set once in loadPrefs.
     */
    SharedPreferences mPreferences = null;

    private PreferenceReader(){

    }

    public static void createInstance(Context context){
        if (mInstance == null) {
            mInstance = new PreferenceReader();
            mInstance.mContext = context;

            // The context is assigned before loadPrefs so getDefaultSharedPreferences receives it.
            mInstance.loadPrefs();
        }
    }

    public static PreferenceReader getInstance(){
        return mInstance;
    }

    private void loadPrefs(){
        mPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // SharedPreferences holds listeners only weakly, so the static mInstance reference is what
        // keeps this listener registered.
        mPreferences.registerOnSharedPreferenceChangeListener(this);
    }

    public int getGender(int defaultVal){
        // The default is passed in string form so a single parse covers both cases. A stored empty
        // string throws NumberFormatException here, because this getter has no empty check.
        String genderint = mPreferences.getString("pref_gender_list",String.valueOf(defaultVal));
        return Integer.parseInt(genderint);
    }

    public int getAge(int defaultVal) {
        String age = mPreferences.getString("pref_age_edit",String.valueOf(defaultVal));
        // An empty stored string returns defaultVal instead of reaching parseInt.
        if (age == null || age.isEmpty()) {
            return defaultVal;
        } else {
            return Integer.parseInt(age);
        }
    }

    public int getHeight(int defaultVal) {
        // Parsed to int, while CalculationHelper keeps height in a float field.
        String height = mPreferences.getString("pref_height_list",String.valueOf(defaultVal));
        return Integer.parseInt(height);
    }

    public float getWeight(float defaultVal) {
        String weight = mPreferences.getString("pref_weight_edit",String.valueOf(defaultVal));
        if (weight == null || weight.isEmpty()) {
            return defaultVal;
        } else {
            // Parsed as a float, so fractional weights are kept. An unset key with default -1f is
            // read as "-1.0" and parses back to -1.
            return Float.parseFloat(weight);
        }
    }

    public float getGoalWeight(float defaultVal) {
        String weight = mPreferences.getString("pref_goal_weight",String.valueOf(defaultVal));
        if (weight == null || weight.isEmpty()) {
            return defaultVal;
        } else {
            return Float.parseFloat(weight);
        }
    }

    public int getGoalSteps(int defaultValue) {
        String goal = mPreferences.getString("pref_goal_steps",String.valueOf(defaultValue));
        if (goal == null || goal.isEmpty()) {
            return defaultValue;
        } else {
            return Integer.parseInt(goal);
        }
    }

    public int getGoalCalories(int defaultValue) {
        String goal = mPreferences.getString("pref_goal_calories",String.valueOf(defaultValue));
        if (goal == null || goal.isEmpty()) {
            return defaultValue;
        } else {
            return Integer.parseInt(goal);
        }
    }


    public int getHrFrequency(int defaultVal) {
        String freqint = mPreferences.getString("pref_hr_frequency_list",String.valueOf(defaultVal));
        return Integer.parseInt(freqint);
    }

    /**
     * Only setDefaults calls this. The value is stored as a string because getHrFrequency reads it
     * with getString.
     */
    private void setHrFrequency(int freqInt) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pref_hr_frequency_list", String.valueOf(freqInt));
        editor.apply();
    }

    public int getMonitoringNow(int defaultVal) {
        // Stored as an int, unlike the string-typed settings above.
        return mPreferences.getInt("pref_monitoring_now",defaultVal);
    }

    public void setMonitoringNow(int newVal) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("pref_monitoring_now", newVal);
        editor.apply();
    }

    public String getNextUpdate() {
        // AlarmHelper writes this text when it schedules the heart-rate alarm; it reads
        // "unscheduled" until then.
        return mPreferences.getString("pref_next_update","unscheduled");
    }

    public void setNextUpdate(String newUpdate) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pref_next_update", newUpdate);
        editor.apply();
    }

    public String getLastUpdate() {
        return mPreferences.getString("pref_last_update","never");
    }

    public void setLastUpdate(String newUpdate) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString("pref_last_update", newUpdate);
        editor.apply();
    }

    public boolean getFirstRun(boolean defaultVal) {
        // The no-name overloads pass "application", so their key is pref_first_run_application.
        return getFirstRun("application", defaultVal);
    }

    public void setFirstRun(boolean newVal) {
        setFirstRun("application", newVal);
    }

    public boolean getFirstRun(String activityName, boolean defaultVal) {
        // The name is appended to the key, so each distinct name gets its own flag.
        return mPreferences.getBoolean("pref_first_run_" + activityName, defaultVal);
    }

    public void setFirstRun(String activityName, boolean newVal) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean("pref_first_run_"+activityName, newVal);
        editor.apply();
    }

    public void setDefaults() {
        // Writes 60 minutes, which AlarmHelper turns into 3,600,000 ms. No other setting is given
        // a default here.
        setHrFrequency(60);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Fires for every key, including those the setters here write. Observers are not told
        // which key changed, so they reload everything.
        setChanged();
        notifyObservers();
    }

    public int getLastHeartRate(int defaultValue) {
        return mPreferences.getInt("pref_last_update_rate", defaultValue);
    }

    public void setLastHeartRate(int lastHeartRate) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("pref_last_update_rate", lastHeartRate);
        editor.apply();
    }

    public long getTrialStartTime(long defaultValue) {
        return mPreferences.getLong("pref_last_google_fit_index", defaultValue);
    }
    public void setTrialStartTime(long defaultValue) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putLong("pref_last_google_fit_index", defaultValue);
        editor.apply();
    }

    public int getLoveTap(int defaultValue) {
        return mPreferences.getInt("pref_title_dedication", defaultValue);
    }

    public void setLoveTap(int count) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putInt("pref_title_dedication", count);
        editor.apply();
    }

    public int getUnits(int defaultVal) {
        String units = mPreferences.getString("pref_units_list",String.valueOf(defaultVal));
        // CalculationHelper.loadPrefs treats 0 as imperial and any other value as metric.
        return Integer.parseInt(units);
    }

    /**
     * The address ImageHelper downloads the board's pins from.
     */
    public String getPinsUrl(String defaultValue) {
        // defaultValue is returned only while the key is unset. A stored empty string is returned
        // as it is.
        return mPreferences.getString("pref_pins_url", defaultValue);
    }

    /**
     * The address of the app's own server, which NetworkHelper sends events to.
     */
    public String getServerUrl(String defaultValue) {
        return mPreferences.getString("pref_server_url", defaultValue);
    }

    public int getActivityFrequency(int defaultVal) {
        // The preference defaults to on when unset, which gives 30 minutes. When off, it returns
        // defaultVal, which AlarmHelper passes as -1 to mean never.
        boolean enabled = mPreferences.getBoolean("pref_misc_activity_notification",true);
        return enabled ? 30 : defaultVal;
    }
}
