/*
 * Robolectric tests of the weight page, which shows one tile per pound between the stored weight
 * and the goal. Tiles crack only in order, from the top weight down; each crack is stored as a
 * WeightLoss record, plays a sound and is reported to AppServer. The settings reset clears the
 * cracks. The helpers store the two weights, find a tile by its weight, tap it and let the posted
 * work run, and locate the WeightFragment.
 */
package com.sollanor.perfectcinch;

import android.app.Activity;
import android.content.Intent;
import android.media.SoundPool;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.GridView;

import com.sollanor.perfectcinch.database.WeightLoss;
import com.sollanor.perfectcinch.ui.FrostedImageView;
import com.sollanor.perfectcinch.ui.SettingsActivity;
import com.sollanor.perfectcinch.ui.WeightFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WeightTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /**
     * Both weights are stored as strings; commit writes them at once, so the launch that follows
     * reads them.
     */
    private static void setWeights(String weight, String goal) {
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit()
                .putString("pref_weight_edit", weight).putString("pref_goal_weight", goal).commit();
    }

    /**
     * Only tiles the GridView has laid out as children are searched; a missing weight fails the
     * test with that weight named.
     */
    private static FrostedImageView tile(Activity activity, int weight) {
        GridView grid = (GridView) activity.findViewById(R.id.achieveGrid);
        for (int i = 0; i < grid.getChildCount(); i++) {
            FrostedImageView tile = (FrostedImageView) grid.getChildAt(i);
            if (tile.getWeight() == weight) {
                return tile;
            }
        }
        throw new AssertionError("No tile for " + weight);
    }

    private static void tap(Activity activity, int weight) {
        tile(activity, weight).performClick();
        // Settling after the click runs the work it posted, so the asserts see the crack, the
        // record and the sound.
        AppHost.settle();
    }

    private static WeightFragment page(Activity activity) {
        // The first WeightFragment among the activity's support fragments is returned.
        for (Fragment page : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
            if (page instanceof WeightFragment) {
                return (WeightFragment) page;
            }
        }
        throw new AssertionError("No weight page");
    }

    @Test
    public void tilesCrackFromTheWeightDownOnePoundAtATimeAndStayCracked() throws Exception {
        setWeights("180", "175");
        Activity activity = AppHost.launchInTrial();
        GridView grid = (GridView) activity.findViewById(R.id.achieveGrid);
        // One tile per pound to shed: 180 down to 176, none for the goal itself.
        assertEquals(5, grid.getChildCount());
        assertEquals(176, ((FrostedImageView) grid.getChildAt(4)).getWeight());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerLearnWeightTap).getVisibility());
        // 80dp is converted with the activity's display metrics and truncated to int, as a view's
        // width is.
        float tileSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, activity.getResources().getDisplayMetrics());
        assertEquals((int) tileSize, tile(activity, 180).getWidth());

        // 178 is not next in line, since 180 must crack first, so the tap neither cracks it nor
        // stores a record.
        tap(activity, 178);
        assertFalse(FrostedImageView.isCracked(178));
        assertEquals(0, WeightLoss.count(WeightLoss.class, null, null));

        tap(activity, 180);
        assertTrue(FrostedImageView.isCracked(180));
        List<WeightLoss> stored = WeightLoss.listAll(WeightLoss.class);
        assertEquals(1, stored.size());
        assertEquals(180, stored.get(0).weight);
        assertTrue(stored.get(0).cracked);
        // Reflection reads the fragment's private mSoundPool so its shadow can confirm the
        // glass-break sound played.
        Field soundPool = WeightFragment.class.getDeclaredField("mSoundPool");
        soundPool.setAccessible(true);
        assertTrue(shadowOf((SoundPool) soundPool.get(page(activity))).wasResourcePlayed(R.raw.glass_break));
        // The report travels to the server off the main thread, so waitFor polls until the path
        // arrives.
        AppHost.waitFor(() -> AppHost.server.getReceived().contains("/pound?weight=180"));

        tap(activity, 179);
        assertTrue(FrostedImageView.isCracked(179));

        // A new process, a new start: the hint is gone and the cracks are still there.
        AppHost.reset();
        activity = AppHost.launch();
        assertEquals(View.GONE, activity.findViewById(R.id.containerLearnWeightTap).getVisibility());
        assertTrue(FrostedImageView.isCracked(180));
        assertTrue(FrostedImageView.isCracked(179));
        assertFalse(FrostedImageView.isCracked(178));

        // Reset weight loss tiles in settings, then back to the pages.
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.settingsFragmentContainer);
        Preference reset = fragment.findPreference("pref_title_misc_reset_tiles");
        ((Preference.OnPreferenceClickListener) fragment).onPreferenceClick(reset);
        assertEquals(0, WeightLoss.count(WeightLoss.class, null, null));
        settings.finish();
        // Restarting the page activity makes it reload the tiles after the records were cleared.
        InstrumentationRegistry.getInstrumentation().callActivityOnRestart(activity);
        AppHost.settle();
        assertFalse(FrostedImageView.isCracked(180));
    }

    @Test
    public void theLastTileTappedFirstCracksNothingUntilItsTurn() throws Exception {
        setWeights("180", "176");
        Activity activity = AppHost.launchInTrial();
        // With the goal at 176 the tiles run 180 to 177; 177 is last, so tapping it first does
        // nothing.
        tap(activity, 177);
        assertFalse(FrostedImageView.isCracked(177));
        assertEquals(0, WeightLoss.count(WeightLoss.class, null, null));

        // Four taps in order, 180, 179, 178 and 177, each cracking its tile.
        for (int weight = 180; weight >= 177; weight--) {
            tap(activity, weight);
            assertTrue(FrostedImageView.isCracked(weight));
        }
        // Exactly four reports are expected, one for each crack; the early ignored tap sent none.
        AppHost.waitFor(() -> AppHost.server.getReceived().size() == 4);
        assertTrue(AppHost.server.getReceived().contains("/pound?weight=177"));
    }

    @Test
    public void atTheGoalThePageShowsNoTiles() throws Exception {
        setWeights("178", "178");
        Activity activity = AppHost.launchInTrial();
        GridView grid = (GridView) activity.findViewById(R.id.achieveGrid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // At the goal the grid stays visible but holds no tiles, since the goal weight itself
        // never gets one.
        assertEquals(0, grid.getChildCount());
    }

    @Test
    public void withNoGoalThePageOffersSetupWhichOpensSettings() throws Exception {
        Activity activity = AppHost.launchInTrial();
        // With no goal stored, the grid is gone and the setup prompt shows in its place.
        assertEquals(View.GONE, activity.findViewById(R.id.achieveGrid).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.containerNoWeightGoal).getVisibility());
        activity.findViewById(R.id.buttonSetupWeightGoal).performClick();
        // The setup button is expected to start SettingsActivity; the shadow returns the intent it
        // started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
