/*
 * Hosts the welcome, paywall and page screens and decides among them at start. onCreate sets up
 * the shared PreferenceReader, ImageHelper and AlarmHelper. It then shows the connect screen on
 * first run, otherwise the pages or the paywall, depending on trial time and purchase. The connect
 * button asks GoogleFitService to connect, and mConnectReceiver turns its "fitHistory" answer into
 * the trial screen or a retry. Single screens go into mainContainer, the five pages live in
 * mPager, and the options menu exists only while the pager shows.
 */
package com.sollanor.perfectcinch.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.helpers.AlarmHelper;
import com.sollanor.perfectcinch.helpers.ImageHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.services.GoogleFitService;

import standin.Billing;

/**
 * The start. A new user connects Google Fit and starts the trial; after that the five pages show
 * while the trial runs or once the app is bought, and only the paywall once the trial has ended.
 */
public class MainActivity extends FragmentActivity implements
        StepsFragment.OnStepsFragmentInteractionListener,
        StepChartFragment.OnStepChartFragmentInteractionListener,
        CaloriesFragment.OnCaloriesFragmentInteractionListener,
        CaloriesChartFragment.OnCaloriesChartFragmentInteractionListener,
        HeartRateFragment.OnHeartRateFragmentInteractionListener,
        WeightFragment.OnWeightFragmentInteractionListener,
        MotivationFragment.OnResistFragmentInteractionListener,
        WelcomeConnectFragment.OnWelcomeConnectFragmentInteractionListener,
        WelcomeTrialFragment.OnWelcomeTrialFragmentInteractionListener,
        PaywallFragment.OnPaywallFragmentInteractionListener {

    /**
     * How long the free trial runs from the tap on the trial screen: 7 days.
     */
    public static final long TRIAL_LENGTH = 7 * 24 * 60 * 60 * 1000L;
    /**
     * Adapter position of the weight page, used both in getItem and in the scroll offset sent to
     * WeightFragment.
     */
    private static final int PAGE_WEIGHT = 3;
    /**
     * Menu item ids, compared in onOptionsItemSelected.
     */
    private static final int MENU_REFRESH = 1;
    private static final int MENU_SETTINGS = 2;

    /**
     * Made visible by showPages; its visibility also tells onCreateOptionsMenu whether the pages
     * are up.
     */
    private ViewPager mPager;

    /**
     * The answer to the connect request of the welcome screen.
     */
    private BroadcastReceiver mConnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // All GoogleFitService answers share the "fitHistory" action, and only the connect
            // answer carries "connected"; this receiver stays registered after the pages show and
            // ignores every other answer.
            if (intent.hasExtra("connected")) {
                if (intent.getBooleanExtra("connected", false)) {
                    showScreen(WelcomeTrialFragment.newInstance());
                } else {
                    // On failure the connect screen is shown again for another try.
                    Toast.makeText(MainActivity.this, "Google Fit could not be connected. Please try again.", Toast.LENGTH_LONG).show();
                    showScreen(WelcomeConnectFragment.newInstance());
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // As in SettingsActivity, no fragment is restored: the start below decides what shows.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        mPager = (ViewPager) findViewById(R.id.mainPager);

        // Created before anything reads preferences, images or alarms; the services and the alarm
        // receiver create PreferenceReader again for the times they run without this activity.
        PreferenceReader.createInstance(getApplicationContext());
        ImageHelper.createInstance(getApplicationContext());
        AlarmHelper.setContext(getApplicationContext());
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectReceiver, new IntentFilter("fitHistory"));

        // getFirstRun defaults to true, so a fresh install with nothing stored starts at the
        // connect screen.
        if (PreferenceReader.getInstance().getFirstRun(true)) {
            showScreen(WelcomeConnectFragment.newInstance());
        } else {
            // Alarms are set up for every returning user before the trial check, so they also run
            // while the paywall shows.
            AlarmHelper.setupAllAlarms();
            long trialStart = PreferenceReader.getInstance().getTrialStartTime(0);
            long now = System.currentTimeMillis();
            // Pages show within seven days of the trial start or after a purchase: with a start at
            // T, T plus 6 days shows the pages and T plus 8 days shows the paywall. now >=
            // trialStart stops a clock set back before the start from counting as trial time.
            if ((now >= trialStart && now < trialStart + TRIAL_LENGTH) || Billing.isPurchased(this)) {
                showPages();
            } else {
                showScreen(PaywallFragment.newInstance());
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectReceiver);
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Back from settings or another app: the pages show the current settings.
        updatePages(false);
    }

    private void showScreen(Fragment screen) {
        // replace drops whatever screen is in the container, so only one welcome, trial or paywall
        // screen shows at a time.
        getSupportFragmentManager().beginTransaction().replace(R.id.mainContainer, screen).commit();
    }

    private void showPages() {
        FragmentManager manager = getSupportFragmentManager();
        Fragment screen = manager.findFragmentById(R.id.mainContainer);
        // The last single screen is removed so it does not stay over the pager.
        if (screen != null) {
            manager.beginTransaction().remove(screen).commit();
        }
        mPager.setVisibility(View.VISIBLE);
        // A limit of 4 on each side keeps all five pages alive, so updatePages and the weight
        // scroll callback find every page among the fragments.
        mPager.setOffscreenPageLimit(4);
        mPager.setPageTransformer(false, new SliderTransformer());
        // Positions 0 to 4 map to steps, calories, heart rate, weight and motivation; any other
        // position would also give MotivationFragment, but getCount limits the pager to five.
        mPager.setAdapter(new FragmentPagerAdapter(manager) {
            @Override
            public Fragment getItem(int position) {
                switch (position) {
                    case 0:
                        return StepsFragment.newInstance(null, null);
                    case 1:
                        return CaloriesFragment.newInstance(null, null);
                    case 2:
                        return HeartRateFragment.newInstance(null, null);
                    case PAGE_WEIGHT:
                        return WeightFragment.newInstance();
                    default:
                        return MotivationFragment.newInstance();
                }
            }

            @Override
            public int getCount() {
                return 5;
            }
        });
        mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The weight tiles' content slides with the page while the background stays, so
                // the tiles cut the background at the content's offset from the screen.
                for (Fragment page : getSupportFragmentManager().getFragments()) {
                    // instanceof is false for null, so null entries in the fragment list are
                    // skipped. With a 1080 px pager at position 2 scrolled 540 px, the offset is 1
                    // × 1080 − 540 = 540, the weight page's left edge.
                    if (page instanceof WeightFragment && page.getView() != null) {
                        ((WeightFragment) page).invalidateGridItems((PAGE_WEIGHT - position) * mPager.getWidth() - positionOffsetPixels);
                    }
                }
            }
        });
        // Rebuilds the menu now that the pager is visible, so Refresh and Settings appear.
        invalidateOptionsMenu();
    }

    private void updatePages(boolean refreshHistory) {
        for (Fragment page : getSupportFragmentManager().getFragments()) {
            // Only pages that implement CinchFragmentInterface and have a view are updated;
            // refreshHistory is true from Refresh and false from onRestart.
            if (page instanceof CinchFragmentInterface && page.getView() != null) {
                ((CinchFragmentInterface) page).updatePage(refreshHistory);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only the pages have a menu: the welcome screens and the paywall show nothing else.
        if (mPager.getVisibility() != View.VISIBLE) {
            // Returning false shows no menu.
            return false;
        }
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh");
        menu.add(Menu.NONE, MENU_SETTINGS, Menu.NONE, "Settings");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == MENU_REFRESH) {
            // Unlike the update in onRestart, Refresh also reloads the histories.
            updatePages(true);
            return true;
        } else if (item.getItemId() == MENU_SETTINGS) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onWelcomeConnectButton() {
        // The answer comes back to mConnectReceiver as a "fitHistory" broadcast.
        Intent intent = new Intent(this, GoogleFitService.class);
        intent.putExtra("requestType", GoogleFitService.REQUEST_CONNECT);
        startService(intent);
    }

    @Override
    public void onWelcomeTrialButton() {
        PreferenceReader preferences = PreferenceReader.getInstance();
        // The trial starts once: a second start keeps the first time.
        if (preferences.getTrialStartTime(0) == 0) {
            preferences.setTrialStartTime(System.currentTimeMillis());
        }
        // Clearing first run makes the next start skip the welcome screens; defaults and alarms
        // are set before the pages open.
        preferences.setFirstRun(false);
        preferences.setDefaults();
        AlarmHelper.setupAllAlarms();
        showPages();
    }

    @Override
    public void onPaywallButton() {
        // When the purchase fails, the paywall stays.
        if (Billing.purchase(this)) {
            showPages();
        } else {
            Toast.makeText(this, "The purchase did not go through.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * These listener methods only implement the pages' interfaces and do nothing.
     */
    @Override
    public void onStepsFragmentInteraction(Uri uri) {
    }

    @Override
    public void onStepChartFragmentInteraction(Uri uri) {
    }

    @Override
    public void onCaloriesChartFragmentInteraction(Uri uri) {
    }

    @Override
    public void onCaloriesFragmentInteraction(Uri uri) {
    }

    @Override
    public void onHeartRateFragmentInteraction(Uri uri) {
    }

    @Override
    public void onAchieveShedPound() {
    }

    @Override
    public void onResistCommit() {
    }
}
