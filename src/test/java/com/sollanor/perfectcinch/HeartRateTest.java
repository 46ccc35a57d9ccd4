/*
 * Checks heart-rate measuring on the heart-rate page, from the Check now label and from the alarm
 * receiver, and what the page shows with and without the watch app. Watch.handReading queues the
 * values the watch will report. AppHost.reset empties that queue, so a check with nothing queued
 * gets no reading. Some tests stop halfway through a check by running one service and delivering
 * broadcasts by hand, so they can look at the screen while it measures.
 */
package com.sollanor.perfectcinch;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.services.RequestMeasurementReceiver;
import com.sollanor.perfectcinch.ui.HeartRateFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import lecho.lib.hellocharts.view.ColumnChartView;
import standin.Watch;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HeartRateTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /**
     * Registers the watch companion package with the shadow package manager, which is all the page
     * checks for. Without it the page shows the shop button, as the last test asserts.
     */
    private static void installWatchApp() {
        PackageInfo wearApp = new PackageInfo();
        wearApp.packageName = "com.google.android.wearable.app";
        shadowOf(AppHost.app().getPackageManager()).installPackage(wearApp);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The chart keeps a single column whose value is the average of all readings so far. For
     * example, 72 and 80 give 76.
     */
    private static float chartedAverage(Activity activity) {
        ColumnChartView chart = (ColumnChartView) activity.findViewById(R.id.chartHeartRate);
        assertEquals(1, chart.getColumnChartData().getColumns().size());
        return chart.getColumnChartData().getColumns().get(0).getValues().get(0).getValue();
    }

    @Test
    public void checkNowMeasuresWithTheWatchAndChartsTheReadings() throws Exception {
        installWatchApp();
        // Queued before launch, so the first check finds this value waiting.
        Watch.handReading(72);
        Activity activity = AppHost.launchInTrial();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerHeartRateWearSetup).getVisibility());
        assertEquals("Last update: never", text(activity, R.id.textLastUpdate));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.heartRateChartNoHistory).getVisibility());

        activity.findViewById(R.id.textCheckNow).performClick();
        // Only the first service runs and its broadcasts are delivered without idling the looper.
        // The page is caught mid-measurement, still reading CHECKING....
        AppHost.runNextService();
        AppHost.deliverBroadcasts();
        assertEquals("CHECKING...", text(activity, R.id.textCheckNow));

        // Settling finishes the measurement, puts the label back and schedules the next update.
        AppHost.settle();
        assertEquals("CHECK NOW", text(activity, R.id.textCheckNow));
        assertEquals("72", text(activity, R.id.textRate));
        assertFalse(text(activity, R.id.textLastUpdate).endsWith("never"));
        assertFalse(text(activity, R.id.textNextUpdate).endsWith("unscheduled"));
        assertEquals(72, chartedAverage(activity), 0);

        Watch.handReading(80);
        activity.findViewById(R.id.textCheckNow).performClick();
        AppHost.settle();
        assertEquals("80", text(activity, R.id.textRate));
        assertEquals(76, chartedAverage(activity), 0);

        // Nothing is queued now, so the check gets no reading. The rate shows "--" and the average
        // stays 76, since a missing reading is not charted.
        activity.findViewById(R.id.textCheckNow).performClick();
        AppHost.settle();
        assertEquals("--", text(activity, R.id.textRate));
        assertEquals(76, chartedAverage(activity), 0);
    }

    @Test
    public void theAlarmMeasuresTheSameWay() throws Exception {
        installWatchApp();
        Activity activity = AppHost.launchInTrial();
        Watch.handReading(64);
        new RequestMeasurementReceiver().onReceive(AppHost.app(), new Intent());
        AppHost.settle();
        assertEquals("64", text(activity, R.id.textRate));
        // The -1 defaults make a missing value fail the assertions instead of passing by chance.
        assertEquals(64, PreferenceReader.getInstance().getLastHeartRate(-1));
        assertEquals(com.sollanor.perfectcinch.ui.HeartRateFragment.MODE_NONE, PreferenceReader.getInstance().getMonitoringNow(-1));
    }

    @Test
    public void leavingTheAppWhileCheckingStopsThePulse() throws Exception {
        installWatchApp();
        Activity activity = AppHost.launchInTrial();
        // Click, one service and a manual delivery leave the check running with its pulse
        // animation started, as in the first test.
        activity.findViewById(R.id.textCheckNow).performClick();
        AppHost.runNextService();
        AppHost.deliverBroadcasts();
        // The animation is private to the fragment, so it is read by reflection from the
        // HeartRateFragment in the support fragments.
        Field field = HeartRateFragment.class.getDeclaredField("mProgressAnimation");
        field.setAccessible(true);
        ValueAnimator pulse = null;
        for (Fragment page : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (page instanceof HeartRateFragment) {
                pulse = (ValueAnimator) field.get(page);
            }
        }
        assertTrue(pulse.isStarted());
        // Pausing, stopping and destroying in that order is how the activity is left. The pulse
        // must be stopped by the end.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(activity);
        assertFalse(pulse.isStarted());
    }

    @Test
    public void withoutTheWatchAppTheShopButtonShows() throws Exception {
        Activity activity = AppHost.launchInTrial();
        // Without the watch app the setup container is gone and the shop button is visible
        // instead.
        assertEquals(View.GONE, activity.findViewById(R.id.containerHeartRateWearSetup).getVisibility());
        assertTrue(activity.findViewById(R.id.buttonShopWear).isShown());
    }
}
