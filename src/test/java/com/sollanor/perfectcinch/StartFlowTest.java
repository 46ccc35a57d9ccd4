/*
 * Robolectric tests that drive the app's start flow the way a user would, through AppHost: launch
 * an activity, tap a visible text, and read back the texts on the screen. Each test begins from
 * AppHost.reset(). The device clock stays put, so passDays fakes elapsed time by moving the stored
 * trial start back in PreferenceReader. The flows covered are the first-run connect-then-trial
 * path, a failed Google Fit connection, the paywall once the trial is over, and a trial start set
 * in the future.
 */
package com.sollanor.perfectcinch;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;

import com.sollanor.perfectcinch.helpers.PreferenceReader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import standin.Billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /**
     * The main pager is visible only once the user may use the app; hidden, it means a connect,
     * trial or paywall screen is showing.
     */
    private static boolean showsPages(Activity activity) {
        return activity.findViewById(R.id.mainPager).getVisibility() == View.VISIBLE;
    }

    /**
     * The clock can't be moved here: the trial's start moves back instead.
     */
    private static void passDays(int days) {
        PreferenceReader preferences = PreferenceReader.getInstance();
        // The long literal keeps days * 86400000L in long arithmetic; 6 days moves the start back
        // 518400000 ms.
        preferences.setTrialStartTime(preferences.getTrialStartTime(0) - days * 86400000L);
    }

    @Test
    public void newUserConnectsStartsTheTrialAndLaterStartsGoStraightToThePages() throws Exception {
        Activity activity = AppHost.launch();
        assertFalse(showsPages(activity));
        assertTrue(AppHost.texts(activity).contains("CONNECT GOOGLE FIT"));

        AppHost.tap(activity, "CONNECT GOOGLE FIT");
        assertTrue(AppHost.texts(activity).contains("START FREE TRIAL"));

        long before = System.currentTimeMillis();
        AppHost.tap(activity, "START FREE TRIAL");
        assertTrue(showsPages(activity));
        assertTrue(AppHost.texts(activity).contains("STEPS"));
        long trialStart = PreferenceReader.getInstance().getTrialStartTime(0);
        assertTrue(trialStart >= before);
        assertFalse(PreferenceReader.getInstance().getFirstRun(true));
        // Starting the trial is expected to store a heart-rate frequency of 60 and schedule
        // exactly three alarms.
        assertEquals(60, PreferenceReader.getInstance().getHrFrequency(-1));
        AlarmManager alarms = (AlarmManager) AppHost.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());

        activity.finish();
        passDays(6);
        Activity later = AppHost.launch();
        assertTrue(showsPages(later));
        // After six faked days the pages still show, and the stored start is exactly six days
        // earlier, so a later launch must not reset it.
        assertEquals(trialStart - 6 * 86400000L, PreferenceReader.getInstance().getTrialStartTime(0));
    }

    @Test
    public void aFailedConnectionSaysSoAndLetsTheUserTapAgain() throws Exception {
        Activity activity = AppHost.launch();
        // The failed connection is simulated by sending the "fitHistory" broadcast with
        // connected=false; settle delivers it before the toast is checked.
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("fitHistory").putExtra("connected", false));
        AppHost.settle();
        assertEquals("Google Fit could not be connected. Please try again.", ShadowToast.getTextOfLatestToast());
        AppHost.tap(activity, "CONNECT GOOGLE FIT");
        assertTrue(AppHost.texts(activity).contains("START FREE TRIAL"));
    }

    @Test
    public void afterTheTrialOnlyThePaywallShowsAndBuyingAnswersUnpaid() throws Exception {
        AppHost.launchInTrial().finish();
        // Eight days is expected to end the trial, where six in the first test did not.
        passDays(8);
        Activity activity = AppHost.launch();
        assertFalse(showsPages(activity));
        List<String> texts = AppHost.texts(activity);
        assertTrue(texts.contains("BUY PERFECT CINCH"));
        Menu menu = shadowOf(activity).getOptionsMenu();
        // With no menu, or only hidden items, the paywall offers no way around it, for example
        // into settings.
        assertTrue(menu == null || !menu.hasVisibleItems());

        AppHost.tap(activity, "BUY PERFECT CINCH");
        assertEquals("The purchase did not go through.", ShadowToast.getTextOfLatestToast());
        assertFalse(showsPages(activity));

        Billing.setPurchased(true);
        AppHost.tap(activity, "BUY PERFECT CINCH");
        assertTrue(showsPages(activity));
    }

    @Test
    public void aClockSetBeforeTheTrialStartDoesNotPassTheCheck() throws Exception {
        AppHost.launchInTrial().finish();
        // A trial start one day ahead of the clock must fail the check, not count as time left.
        PreferenceReader.getInstance().setTrialStartTime(System.currentTimeMillis() + 86400000L);
        assertFalse(showsPages(AppHost.launch()));
    }
}
