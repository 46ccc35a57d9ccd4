/*
 * Checks the steps and calories pages, the nightly calorie update, the inactivity reminder and
 * disconnecting from Fit, all run through AppHost under Robolectric. Each test writes readings
 * with GoogleFit.insert at times built by the day helpers below. It then starts the app or calls a
 * receiver directly, and lets AppHost.settle run the started services and the main looper. Last,
 * it checks the views, the charts, the notifications or what GoogleFit now holds.
 */
package com.sollanor.perfectcinch;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollanor.perfectcinch.helpers.CalculationHelper;
import com.sollanor.perfectcinch.services.GoogleFitService;
import com.sollanor.perfectcinch.services.RequestCheckActivity;
import com.sollanor.perfectcinch.services.UpdateCaloriesReceiver;
import com.sollanor.perfectcinch.ui.SettingsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.List;

import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.view.ColumnChartView;
import standin.GoogleFit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FitTest {
    private static final long DAY = 86400000L;

    @Before
    public void setUp() throws Exception {
        // The reset comes before connecting, because it clears the app's singletons and rewrites
        // the server addresses in the preferences that the rest of the test relies on.
        AppHost.reset();
        GoogleFit.connect(AppHost.app());
    }

    private static void setProfile() {
        // A complete profile: gender "1", age 35, height "178", weight "180" and a goal of 10000
        // steps. Without it the calorie card offers setup instead of numbers, as the second test
        // shows.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString("pref_gender_list", "1").putString("pref_age_edit", "35")
                .putString("pref_height_list", "178").putString("pref_weight_edit", "180")
                .putString("pref_goal_steps", "10000").commit();
    }

    /**
     * Only the hour is set, so minutes and seconds stay those of now. The time always falls inside
     * the 12 o'clock hour of that day, well clear of both day edges.
     */
    private static long noonDaysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        day.set(Calendar.HOUR_OF_DAY, 12);
        return day.getTimeInMillis();
    }

    /**
     * Some minutes ago, but not before today's start.
     */
    private static long minutesAgoToday(int minutes) {
        // Just after midnight, now minus the minutes falls on yesterday, so the max keeps the time
        // inside today. At 00:00:30, for example, minutesAgoToday(1) gives today's start plus 1
        // instead of 23:59:30 yesterday.
        return Math.max(startOfDayDaysAgo(0) + minutes, System.currentTimeMillis() - minutes * 60000L);
    }

    /**
     * Local midnight of the day that many days back; with 0 it is the start of today.
     */
    private static long startOfDayDaysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Column> columns(Activity activity, int chart) {
        // The columns of the chart's current data, one per day, oldest first as the assertions
        // read them.
        return ((ColumnChartView) activity.findViewById(chart)).getColumnChartData().getColumns();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void stepsAndCaloriesPagesShowTodayAndOneColumnADay() throws Exception {
        setProfile();
        Context app = AppHost.app();
        // Steps by day: 7200 two days ago, 5400 yesterday and 1000 + 2000 = 3000 today.
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, noonDaysAgo(2), 7200);
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, noonDaysAgo(1), 5400);
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, minutesAgoToday(1), 1000);
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, minutesAgoToday(2), 2000);
        // A running distance of 2500, which the calories page turns into caloriesFromRun(2.5), so
        // it is read in thousands.
        GoogleFit.insert(app, GoogleFitService.TYPE_RUNNING_DISTANCE, minutesAgoToday(1), 2500);
        // Stored calories for yesterday only: 1800 + 250 + 300 = 2350. Today's calories are worked
        // out from the profile and today's readings instead.
        GoogleFit.insert(app, GoogleFitService.TYPE_CALORIES_BASE, startOfDayDaysAgo(1), 1800);
        GoogleFit.insert(app, GoogleFitService.TYPE_CALORIES_WALKING, startOfDayDaysAgo(1), 250);
        GoogleFit.insert(app, GoogleFitService.TYPE_CALORIES_RUNNING, startOfDayDaysAgo(1), 300);

        Activity activity = AppHost.launchInTrial();
        assertEquals("3,000", text(activity, R.id.textSteps));
        // Progress is today's share of the goal in percent: 3000 / 10000 = 30.
        assertEquals(30, ((ProgressBar) activity.findViewById(R.id.progressSteps)).getProgress());
        List<Column> steps = columns(activity, R.id.chartSteps);
        // Three columns, for two days ago, yesterday and today, with today's 3000 in the last one.
        assertEquals(3, steps.size());
        assertEquals(7200, steps.get(0).getValues().get(0).getValue(), 0);
        assertEquals(3000, steps.get(2).getValues().get(0).getValue(), 0);

        // The expected numbers come from the same CalculationHelper the page uses, so the test
        // checks the wiring and not the formulas.
        CalculationHelper calculation = CalculationHelper.getInstance();
        int base = calculation.getBaseCalories();
        int walking = calculation.netWalkingCalories(3000);
        int running = calculation.caloriesFromRun(2.5);
        assertEquals(String.format("%,d", base), text(activity, R.id.textCaloriesBase));
        assertEquals(String.format("%,d", walking), text(activity, R.id.textCaloriesSteps));
        assertEquals(String.format("%,d", running), text(activity, R.id.textCaloriesExercise));
        assertEquals(String.format("%,d", base + walking + running), text(activity, R.id.textCaloriesTotal));
        List<Column> calories = columns(activity, R.id.chartCalories);
        // Yesterday and today each get one stacked column of three parts: base, walking and
        // running.
        assertEquals(2, calories.size());
        assertEquals(3, calories.get(0).getValues().size());
        // The first part's label carries the whole day's total, 1800 + 250 + 300.
        assertEquals("2,350", new String(calories.get(0).getValues().get(0).getLabel()));
        assertTrue(((ColumnChartView) activity.findViewById(R.id.chartCalories)).getColumnChartData().isStacked());

        // The refresh label reloads the history with what has come in since.
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, noonDaysAgo(4), 100);
        activity.findViewById(R.id.textRefreshStepsHistory).performClick();
        AppHost.settle();
        // Four days ago through today gives five columns, so day three, which has no steps, still
        // gets an empty column.
        assertEquals(5, columns(activity, R.id.chartSteps).size());
    }

    @Test
    public void withNoDataTheChartsSayNoHistoryAndWithNoProfileCaloriesOfferSetup() throws Exception {
        // No profile and no readings are stored in this test.
        Activity activity = AppHost.launchInTrial();
        assertEquals(View.VISIBLE, visibility(activity, R.id.stepChartNoHistory));
        assertEquals(View.GONE, visibility(activity, R.id.stepChartYesHistory));
        assertEquals(View.VISIBLE, visibility(activity, R.id.calorieChartNoHistory));
        assertEquals(View.VISIBLE, visibility(activity, R.id.containerNoCalorieSetup));

        activity.findViewById(R.id.buttonSetupCalorieInformation).performClick();
        // The shadow only records the started activity; SettingsActivity is not actually run here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void theNightlyUpdateStoresYesterdaysCalories() throws Exception {
        setProfile();
        Context app = AppHost.app();
        // Yesterday's 8000 steps and 3000 running distance are what the update must store. Today's
        // 500 steps must be left out.
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, noonDaysAgo(1), 8000);
        GoogleFit.insert(app, GoogleFitService.TYPE_RUNNING_DISTANCE, noonDaysAgo(1), 3000);
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, minutesAgoToday(1), 500);

        // The receiver is called directly as an alarm would call it. Settle then runs the service
        // it starts before anything is read back.
        new UpdateCaloriesReceiver().onReceive(app, new Intent());
        AppHost.settle();

        CalculationHelper calculation = CalculationHelper.getInstance();
        long yesterday = startOfDayDaysAgo(1);
        // One DAY-wide bucket from yesterday's start sums everything stored for that day.
        assertEquals(calculation.getBaseCalories(), GoogleFit.read(app, GoogleFitService.TYPE_CALORIES_BASE, yesterday, yesterday + DAY, DAY).get(0).total, 0);
        assertEquals(calculation.netWalkingCalories(8000), GoogleFit.read(app, GoogleFitService.TYPE_CALORIES_WALKING, yesterday, yesterday + DAY, DAY).get(0).total, 0);
        assertEquals(calculation.caloriesFromRun(3.0), GoogleFit.read(app, GoogleFitService.TYPE_CALORIES_RUNNING, yesterday, yesterday + DAY, DAY).get(0).total, 0);
        // A count of zero in today's bucket shows the update wrote nothing for today.
        assertEquals(0, GoogleFit.read(app, GoogleFitService.TYPE_CALORIES_BASE, yesterday + DAY, yesterday + 2 * DAY, DAY).get(0).count);
    }

    @Test
    public void theActivityCheckRemindsOnlyAfterNoRecentSteps() throws Exception {
        Context app = AppHost.app();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The only steps are 40 minutes old, so the check finds no recent activity and posts a
        // reminder.
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, System.currentTimeMillis() - 40 * 60000, 900);
        new RequestCheckActivity().onReceive(app, new Intent());
        AppHost.settle();
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());

        // Clearing first makes the next count start from zero, so only a new reminder would show.
        notifications.cancelAll();
        // Steps 10 minutes ago count as recent, so no reminder follows. The cut-off therefore lies
        // between 10 and 40 minutes.
        GoogleFit.insert(app, GoogleFitService.TYPE_STEPS, System.currentTimeMillis() - 10 * 60000, 20);
        new RequestCheckActivity().onReceive(app, new Intent());
        AppHost.settle();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void disconnectInSettingsDisconnectsClosesSettingsAndRequestsThenFail() throws Exception {
        AppHost.launchInTrial();
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        android.preference.PreferenceFragment fragment = (android.preference.PreferenceFragment)
                settings.getFragmentManager().findFragmentById(R.id.settingsFragmentContainer);
        android.preference.Preference disconnect = fragment.findPreference("pref_title_misc_disconnect_fit");
        ((android.preference.Preference.OnPreferenceClickListener) fragment).onPreferenceClick(disconnect);
        AppHost.settle();
        assertTrue(settings.isFinishing());
        assertFalse(GoogleFit.isConnected(AppHost.app()));
        try {
            // Reading while disconnected must throw IllegalStateException; reaching the next line
            // means it did not.
            GoogleFit.read(AppHost.app(), GoogleFitService.TYPE_STEPS, 0, DAY, DAY);
            throw new AssertionError("read while disconnected");
        } catch (IllegalStateException expected) {
        }
    }
}
