/*
 * Shows the preference screen from R.xml.preferences and keeps each summary in step with its value
 * in the default SharedPreferences. Every value is stored as a string and parsed on read, with
 * defaults such as "-1" or "0" for unset. onCreate sets the height labels for the chosen unit
 * system and fills every summary. While the fragment is resumed, each change refreshes the
 * affected summary; a unit change redoes the height labels and all summaries, and heart-rate or
 * activity-notification changes reschedule alarms through AlarmHelper. Clicks on three entries
 * reset weight-loss tiles, count taps on the dedication entry, or disconnect GoogleFitService.
 */
package com.sollanor.perfectcinch.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.database.WeightLoss;
import com.sollanor.perfectcinch.helpers.AlarmHelper;
import com.sollanor.perfectcinch.helpers.CalculationHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.services.GoogleFitService;

import java.util.Random;

public class SettingsFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener {

    /**
     * These keys must match the keys in the preferences XML, because findPreference returns null
     * for a key that is not there.
     */
    public static final String PREFERENCES_GENDER = "pref_gender_list";
    public static final String PREFERENCES_AGE = "pref_age_edit";
    public static final String PREFERENCES_HEIGHT = "pref_height_list";
    public static final String PREFERENCES_WEIGHT = "pref_weight_edit";
    public static final String PREFERENCES_GOAL_CALORIES = "pref_goal_calories";
    public static final String PREFERENCES_GOAL_STEPS = "pref_goal_steps";
    public static final String PREFERENCES_GOAL_WEIGHT = "pref_goal_weight";
    public static final String PREFERENCES_MISC_ACTIVITY_NOTIFICATION = "pref_misc_activity_notification";
    public static final String PREFERENCES_UNITS = "pref_units_list";
    public static final String PREFERENCES_RESET_TILES = "pref_title_misc_reset_tiles";
    public static final String PREFERENCES_HR_FREQUENCY = "pref_hr_frequency_list";
    public static final String PREFERENCES_HR_LAST_UPDATE_RATE = "pref_last_update_rate";
    public static final String PREFERENCES_HR_MONITORING_NOW = "pref_monitoring_now";
    public static final String PREFERENCES_HR_LAST_UPDATE = "pref_last_update";
    public static final String PREFERENCES_HR_NEXT_UPDATE = "pref_next_update";
    public static final String PREFERENCES_TRIAL_START = "pref_last_google_fit_index";
    public static final String PREFERENCES_DEDICATION = "pref_title_dedication";
    public static final String PREFERENCES_DISCONNECT_FIT = "pref_title_misc_disconnect_fit";

    public static final String PREFERENCES_FIRST_RUN = "pref_first_run_";

    /**
     * Compared with the parsed integer form of the stored list values.
     */
    public static final int GENDER_FEMALE = 0;
    public static final int GENDER_MALE = 1;
    public static final int UNITS_IMPERIAL = 0;
    public static final int UNITS_METRIC = 1;

    public SettingsFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.preferences);

        getPreferenceManager();

        fixAllUnits(PreferenceManager.getDefaultSharedPreferences(getActivity()));

        setSummaries();

        // All three click listeners are this fragment, so onPreferenceClick tells them apart by
        // key.
        findPreference(PREFERENCES_RESET_TILES).setOnPreferenceClickListener(this);
        findPreference(PREFERENCES_DEDICATION).setOnPreferenceClickListener(this);

        findPreference(PREFERENCES_DISCONNECT_FIT).setOnPreferenceClickListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(PREFERENCES_GENDER)) {
            int gender = Integer.parseInt(sharedPreferences.getString(key, "-1"));
            findPreference(key).setSummary(gender == GENDER_MALE ? "Male" : "Female");
        } else if (key.equals(PREFERENCES_UNITS)) {
            int units = Integer.parseInt(sharedPreferences.getString(key, "0"));
            findPreference(key).setSummary(units == UNITS_IMPERIAL ? "Imperial" : "Metric");
            // Only the displayed labels and summaries change; the stored height and weight numbers
            // are not converted.
            fixAllUnits(sharedPreferences);
        } else if (key.equals(PREFERENCES_AGE) ||
                key.equals(PREFERENCES_GOAL_CALORIES) ||
                key.equals(PREFERENCES_GOAL_STEPS)) {
            setNumberSummary(sharedPreferences, key);
        } else if (key.equals(PREFERENCES_WEIGHT) ||
                key.equals(PREFERENCES_GOAL_WEIGHT)){
            // Weight is shown in whatever units are chosen now, so a stored 70 reads "70.0 kg" in
            // metric and "70.0 lbs" in imperial.
            int units = Integer.parseInt(sharedPreferences.getString(PREFERENCES_UNITS, "0"));
            setWeightSummary(sharedPreferences, key, units);
        } else if (key.equals(PREFERENCES_HEIGHT)) {
            // A stored 0, which is also the default, means unset and gives an empty summary.
            float height = Float.parseFloat(sharedPreferences.getString(key, "0"));
            if (height == 0){
                findPreference(key).setSummary("");
            } else {
                int unitSelected = Integer.parseInt(sharedPreferences.getString(PREFERENCES_UNITS, "0"));
                if (unitSelected == UNITS_IMPERIAL) {
                    findPreference(key).setSummary(CalculationHelper.cmToFeetInches(height));
                } else {
                    findPreference(key).setSummary(height + " cm");
                }
            }
        } else if (key.equals(PREFERENCES_HR_FREQUENCY)) {
            // The default is 60 minutes, and -1 is the value that shows "Never".
            int minutes = Integer.parseInt(sharedPreferences.getString(key, "60"));
            if (minutes == -1) {
                findPreference(key).setSummary("Never");
            } else {
                findPreference(key).setSummary(CalculationHelper.minutesToHoursMinutes(minutes));
            }
            // The new frequency takes effect now: the alarm is scheduled again, or cancelled.
            AlarmHelper.setupHeartRateAlarm(true);
        } else if (key.equals(PREFERENCES_MISC_ACTIVITY_NOTIFICATION)) {
            // Runs on any change to this key, whether the option was turned on or off.
            AlarmHelper.setupActivityAlarm();
        }
    }

    /**
     * setEntries replaces only the labels; the stored entry values from the XML stay. Both arrays
     * therefore hold 25 labels that must match that list in length and order.
     */
    private void fixAllUnits(SharedPreferences prefs) {
        int unitSelected = Integer.parseInt(prefs.getString(PREFERENCES_UNITS, "0"));
        if (unitSelected == UNITS_IMPERIAL) {
            ListPreference heightList = (ListPreference)findPreference(PREFERENCES_HEIGHT);
            // Null when the screen has no height list, in which case only the summaries are
            // refreshed.
            if (heightList != null) {
                CharSequence[] entries = new CharSequence[] {"4'9\"","4'10\"","4'11\"","5'0\"","5'1\"","5'2\"","5'3\"","5'4\"","5'5\"","5'6\"","5'7\"","5'8\"","5'9\"","5'10\"","5'11\"","6'0\"","6'1\"","6'2\"","6'3\"","6'4\"","6'5\"","6'6\"","6'7\"","6'8\"","6'9\""};
                heightList.setEntries(entries);
            }
        } else {
            ListPreference heightList = (ListPreference)findPreference(PREFERENCES_HEIGHT);
            if (heightList != null) {
                CharSequence[] entries = new CharSequence[] {"145 cm","147 cm","150 cm","152 cm","155 cm","157 cm","160 cm","163 cm","165 cm","168 cm","170 cm","173 cm","175 cm","178 cm","180 cm","183 cm","185 cm","188 cm","191 cm","193 cm","196 cm","198 cm","201 cm","203 cm","206 cm"};
                heightList.setEntries(entries);
            }
        }

        setSummaries();
    }

    /**
     * Rebuilds every summary from stored values; called from onCreate and, through fixAllUnits,
     * after each unit change.
     */
    private void setSummaries() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        int gender = Integer.parseInt(prefs.getString(PREFERENCES_GENDER, "-1"));
        findPreference(PREFERENCES_GENDER).setSummary(gender == GENDER_MALE ? "Male" : "Female");

        int units = Integer.parseInt(prefs.getString(PREFERENCES_UNITS, "0"));
        findPreference(PREFERENCES_UNITS).setSummary(units == UNITS_IMPERIAL ? "Imperial" : "Metric");

        setNumberSummary(prefs, PREFERENCES_AGE);

        setNumberSummary(prefs, PREFERENCES_GOAL_CALORIES);

        setNumberSummary(prefs, PREFERENCES_GOAL_STEPS);

        setWeightSummary(prefs, PREFERENCES_WEIGHT, units);
        setWeightSummary(prefs, PREFERENCES_GOAL_WEIGHT, units);

        float height = Float.parseFloat(prefs.getString(PREFERENCES_HEIGHT, "0"));
        if (units == UNITS_IMPERIAL) {
            findPreference(PREFERENCES_HEIGHT).setSummary(height == 0 ? "" : CalculationHelper.cmToFeetInches(height));
        } else {
            findPreference(PREFERENCES_HEIGHT).setSummary(height == 0 ? "" : height + " cm");
        }

        int minutes = Integer.parseInt(prefs.getString(PREFERENCES_HR_FREQUENCY, "60"));
        if (minutes == -1) {
            findPreference(PREFERENCES_HR_FREQUENCY).setSummary("Never");
        } else {
            findPreference(PREFERENCES_HR_FREQUENCY).setSummary(CalculationHelper.minutesToHoursMinutes(minutes));
        }
    }

    /**
     * A missing key, a stored -1 or an empty string gives an empty summary. Any other value is
     * parsed as an int and grouped, for example 10000 becomes "10,000" with the default locale's
     * separator. A non-integer string makes parseInt throw NumberFormatException.
     */
    private void setNumberSummary(SharedPreferences prefs, String key) {
        String strValue = prefs.getString(key, "-1");
        String summary = "";
        if (strValue != null && !strValue.isEmpty()) {
            int value = Integer.parseInt(strValue);
            if (value == -1) {
                summary = "";
            } else {
                summary = String.format("%,d", value);
            }
        }
        findPreference(key).setSummary(summary);
    }

    /**
     * Uses one decimal place, grouping and a unit suffix; for example, "1234.56" in imperial gives
     * "1,234.6 lbs". A stored -1 or an empty value gives an empty summary with no suffix.
     */
    private void setWeightSummary(SharedPreferences prefs, String key, int units) {
        String strValue = prefs.getString(key, "-1");
        String summary = "";
        if (strValue != null && !strValue.isEmpty()) {
            float value = Float.parseFloat(strValue);
            if (value == -1) {
                summary = "";
            } else {
                summary = String.format("%,.1f", value);
            }

            if  (!summary.isEmpty()) {
                if (units == UNITS_IMPERIAL) {
                    summary = summary + " lbs";
                } else {
                    summary = summary + " kg";
                }
            }
        }
        findPreference(key).setSummary(summary);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Change callbacks arrive only between onResume and onPause.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {

        // Unregistered before super.onPause, matching the registration in onResume.
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);

        super.onPause();
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        boolean ret = false;

        if (preference.getKey().equals(PREFERENCES_RESET_TILES)) {

            // Deletes every WeightLoss row.
            WeightLoss.deleteAll(WeightLoss.class);

            Toast.makeText(getActivity(), "Your weight loss tiles have been reset", Toast.LENGTH_SHORT).show();

            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            SharedPreferences.Editor editor = sp.edit();
            // Writes a random number from 0 to 16,777,215 so the stored value usually changes,
            // which notifies registered change listeners; this fragment's own handler has no
            // branch for this key.
            editor.putString(PREFERENCES_RESET_TILES, String.valueOf(new Random().nextInt(256*256*256)));
            editor.apply();

            ret = true;
        } else if (preference.getKey().equals(PREFERENCES_DEDICATION)) {
            ret = true;
            String toastMsg = null;

            // The tap count is kept through PreferenceReader and starts at 0. Taps one to four
            // each show a different toast, and the fifth tap and every later one open a web page
            // with ACTION_VIEW instead.
            int count = PreferenceReader.getInstance().getLoveTap(0);
            count++;
            PreferenceReader.getInstance().setLoveTap(count);
            if (count == 1){
                toastMsg = "I love you twice as much!";
            } else if (count == 2){
                toastMsg = "I love you three times as much!";
            } else if (count == 3){
                toastMsg = "I love you four times as much!";
            } else if (count == 4){
                toastMsg = "I love you five times as much!";
            } else if (count >= 5){
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("https://www.youtube.com/watch?v=zvCBSSwgtg4"));
                startActivity(i);
            }
            if (toastMsg != null) {
                Toast.makeText(getActivity(), toastMsg, Toast.LENGTH_SHORT).show();
            }
        } else if (preference.getKey().equals(PREFERENCES_DISCONNECT_FIT)) {
            // Asks the service to disconnect and closes settings. This branch leaves ret false.
            Intent intent = new Intent(getActivity(), GoogleFitService.class);
            // The requestType extra tells GoogleFitService which action to perform.
            intent.putExtra("requestType", GoogleFitService.REQUEST_DISCONNECT);
            getActivity().startService(intent);
            getActivity().finish();
        }

        return ret;
    }
}
