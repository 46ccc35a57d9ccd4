/*
 * Checks the settings screen and its effects. It covers summaries that follow the values and
 * units, the pages picking up changed settings on return, and the alarms that boot schedules and
 * the settings cancel. setUp writes one profile for every test, and tests change it through
 * mPreferences. Settings are opened as a separate SettingsActivity, and the test reaches its
 * preference fragment to read summaries or click preferences directly.
 */
package com.sollanor.perfectcinch;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import com.sollanor.perfectcinch.services.BootReceiver;
import com.sollanor.perfectcinch.services.GoogleFitService;
import com.sollanor.perfectcinch.services.RequestCheckActivity;
import com.sollanor.perfectcinch.services.RequestMeasurementReceiver;
import com.sollanor.perfectcinch.services.UpdateCaloriesReceiver;
import com.sollanor.perfectcinch.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import java.util.HashSet;
import java.util.Set;

import androidx.test.platform.app.InstrumentationRegistry;
import lecho.lib.hellocharts.view.ColumnChartView;
import standin.GoogleFit;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Default preferences of the current Application, fetched after the reset so they belong to
     * this test's app.
     */
    private SharedPreferences mPreferences;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        mPreferences = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // Gender "1", age 35, height "178", weight "180", goal weight "175" and a 10000-step goal,
        // in the default units.
        mPreferences.edit().putString("pref_gender_list", "1").putString("pref_age_edit", "35")
                .putString("pref_height_list", "178").putString("pref_weight_edit", "180")
                .putString("pref_goal_weight", "175").putString("pref_goal_steps", "10000").commit();
    }

    private static PreferenceFragment openSettings() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        return (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsFragmentContainer);
    }

    private static String summary(PreferenceFragment settings, String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    /**
     * Class names of the receivers behind every scheduled alarm. A set makes the order of
     * scheduling and any repeats irrelevant.
     */
    private static Set<String> scheduledAlarms() {
        Set<String> receivers = new HashSet<>();
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            receivers.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        }
        return receivers;
    }

    @Test
    public void summariesFollowTheValuesAndTheUnits() throws Exception {
        AppHost.launchInTrial();
        PreferenceFragment settings = openSettings();
        assertEquals("Male", summary(settings, "pref_gender_list"));
        assertEquals("35", summary(settings, "pref_age_edit"));
        // The height list stores 178, shown in the default units as 5'10".
        assertEquals("5'10\"", summary(settings, "pref_height_list"));
        assertEquals("180.0 lbs", summary(settings, "pref_weight_edit"));
        assertEquals("10,000", summary(settings, "pref_goal_steps"));
        // The heart-rate interval has no stored value here, so this is the summary of its default.
        assertEquals("1 hour, 0 minutes", summary(settings, "pref_hr_frequency_list"));
        assertEquals(25, ((ListPreference) settings.findPreference("pref_height_list")).getEntryValues().length);

        // Only the preference is committed, with nothing reopened. The open fragment must react to
        // the change for the summaries below to switch to metric.
        mPreferences.edit().putString("pref_units_list", "1").commit();
        assertEquals("Metric", summary(settings, "pref_units_list"));
        assertEquals("178.0 cm", summary(settings, "pref_height_list"));
        assertEquals("175.0 kg", summary(settings, "pref_goal_weight"));
        // The list entries are rebuilt in metric too, the first now reading 145 cm.
        assertEquals("145 cm", ((ListPreference) settings.findPreference("pref_height_list")).getEntries()[0]);

        Preference dedication = settings.findPreference("pref_title_dedication");
        ((Preference.OnPreferenceClickListener) settings).onPreferenceClick(dedication);
        ((Preference.OnPreferenceClickListener) settings).onPreferenceClick(dedication);
        // Two clicks on the dedication lead to this toast.
        assertEquals("I love you three times as much!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void thePagesUseNewSettingsOnReturnAndAnEmptyAgeIsNotSet() throws Exception {
        Activity activity = AppHost.launchInTrial();
        // The complete profile from setUp shows the calorie numbers rather than the setup offer.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerCaloriesSetup).getVisibility());
        // Menu item 2 opens settings. The shadow only records the start, so the test changes the
        // preferences itself below.
        shadowOf(activity).clickMenuItem(2);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // An empty age must count as not set, and goal weight moves to 178.
        mPreferences.edit().putString("pref_age_edit", "").putString("pref_goal_weight", "178").commit();
        // Restarting the activity is how the app learns settings may have changed. The calorie
        // card then offers setup again, because the age is empty.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(activity);
        AppHost.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerNoCalorieSetup).getVisibility());
        assertEquals(2, ((android.widget.GridView) activity.findViewById(R.id.achieveGrid)).getAdapter().getCount());

        // Refresh in the menu reloads the histories with what has come in since.
        GoogleFit.insert(AppHost.app(), GoogleFitService.TYPE_STEPS, System.currentTimeMillis() - 60000, 1200);
        // Menu item 1 is refresh. The single column comes from the 1200 steps just written for
        // today.
        shadowOf(activity).clickMenuItem(1);
        AppHost.settle();
        assertEquals(1, ((ColumnChartView) activity.findViewById(R.id.chartSteps)).getColumnChartData().getColumns().size());
    }

    @Test
    public void bootSchedulesTheAlarmsAndTheSettingsCancelThem() throws Exception {
        // An hourly heart-rate interval, so boot also schedules the measurement alarm.
        mPreferences.edit().putString("pref_hr_frequency_list", "60").commit();
        // Boot schedules three alarms: the nightly calorie update, the heart-rate measurement and
        // the activity check.
        new BootReceiver().onReceive(AppHost.app(), new Intent(Intent.ACTION_BOOT_COMPLETED));
        Set<String> all = new HashSet<>();
        all.add(UpdateCaloriesReceiver.class.getName());
        all.add(RequestMeasurementReceiver.class.getName());
        all.add(RequestCheckActivity.class.getName());
        assertEquals(all, scheduledAlarms());

        AppHost.launchInTrial();
        // The settings are opened before the changes below. Those changes are only committed to
        // the preferences, and the open settings are expected to react to each one.
        openSettings();
        // Turning the activity notification off cancels only the activity-check alarm. Turning it
        // back on schedules it again.
        mPreferences.edit().putBoolean("pref_misc_activity_notification", false).commit();
        all.remove(RequestCheckActivity.class.getName());
        assertEquals(all, scheduledAlarms());
        mPreferences.edit().putBoolean("pref_misc_activity_notification", true).commit();
        all.add(RequestCheckActivity.class.getName());
        assertEquals(all, scheduledAlarms());
        // An interval of "-1" cancels the measurement alarm and leaves the other two.
        mPreferences.edit().putString("pref_hr_frequency_list", "-1").commit();
        all.remove(RequestMeasurementReceiver.class.getName());
        assertEquals(all, scheduledAlarms());
    }
}
