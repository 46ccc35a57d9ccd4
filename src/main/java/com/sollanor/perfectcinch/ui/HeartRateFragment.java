/*
 * Shows the latest heart rate, the last and next update times and a pulsing progress bar, and lets
 * the user ask for a measurement now. Once the view exists, setupControls fills the views from
 * PreferenceReader, embeds the chart fragment, wires the click handlers and builds the looping
 * pulse animation; after that a local broadcast receiver for "heartRateUpdate" keeps the same
 * views current from intent extras. The static setMeasurementAlarm schedules or cancels a
 * repeating wake-up broadcast to RequestMeasurementReceiver and stores the next update time, so it
 * can run without this fragment. The view and animator fields are only in use between
 * onViewCreated and onDestroyView.
 */
package com.sollanor.perfectcinch.ui;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.services.RequestMeasurementReceiver;
import com.sollanor.perfectcinch.services.RequestMeasurementService;

import java.text.DateFormat;
import java.util.Date;

public class HeartRateFragment extends Fragment implements CinchFragmentInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String TAG = "PerfectCinch";

    /**
     * Mode values are compared with the "mode" extra and with the stored monitoring mode; MODE_ONE
     * and MODE_CONTINUAL both count as measuring, so both start the pulse.
     */
    public static final int MODE_NONE = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_CONTINUAL = 2;

    public static final int TYPE_HEARTRATE = 0;
    public static final int TYPE_ACCURACY = 1;
    public static final int TYPE_MONITORING = 2;
    public static final int TYPE_NEXT_UPDATE = 3;
    public static final int TYPE_LAST_UPDATE = 4;

    private String mParam1;
    private String mParam2;

    private TextView mRateTextView;

    private TextView mNextUpdateTextView;
    private TextView mLastUpdateTextView;

    private ProgressBar mBeatProgress;
    private ImageButton mToggleWorkoutModeButton;

    private ValueAnimator mProgressAnimation;

    private TextView mCheckNowButton;
    private TextView mRefreshHistoryButton;
    private Button mButtonShopWear;
    private LinearLayout mContainerWearIsSetup;
    private LinearLayout mContainerWearNotSetup;

    private BeatAnimationListener mBeatAnimationListener;

    private OnHeartRateFragmentInteractionListener mListener;

    private HeartRateChartFragment mHeartRateChartFragment;

    /**
     * Each extra is checked on its own, so one broadcast may update any mix of the rate, the
     * measuring state and the two update times.
     */
    private BroadcastReceiver mHeartRateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.hasExtra("heartRate")) {
                // A missing extra reads as -1, and any rate of 0 or below shows "--": 72 shows
                // "72", while -1 or 0 shows "--".
                final int heartRate = intent.getIntExtra("heartRate", -1);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String rate = "--";
                        if (heartRate > 0)
                            rate = String.valueOf(heartRate);
                        mRateTextView.setText(rate);
                    }
                });
            }

            if (intent.hasExtra("mode")) {
                // A missing mode reads as 0, which is MODE_NONE. For 1 or 2 the flag is set before
                // start so that onAnimationEnd keeps restarting the pulse, and the check button is
                // disabled while a measurement runs.
                int monitoring = intent.getIntExtra("mode", 0);
                if (monitoring == MODE_ONE || monitoring == MODE_CONTINUAL){
                    mBeatAnimationListener.mKeepRunning = true;
                    mProgressAnimation.start();
                    mCheckNowButton.setEnabled(false);
                    mCheckNowButton.setText("CHECKING...");
                }else{
                    // Clearing the flag lets the current sweep finish and then stop, instead of
                    // cutting the bar off mid-pulse.
                    mBeatAnimationListener.mKeepRunning = false;
                    mCheckNowButton.setEnabled(true);
                    mCheckNowButton.setText("CHECK NOW");
                }
            }

            if (intent.hasExtra("nextUpdate")) {
                final String nextUpdate = intent.getStringExtra("nextUpdate");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null string (extra present but empty of value) is shown as
                        // "unscheduled" rather than as null.
                        mNextUpdateTextView.setText("Next update: " + (nextUpdate != null ? nextUpdate : "unscheduled"));
                    }
                });
            }

            if (intent.hasExtra("lastUpdate")) {
                final String lastUpdate = intent.getStringExtra("lastUpdate");
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Same null handling as the next update, shown as "never".
                        mLastUpdateTextView.setText("Last update: " + (lastUpdate != null ? lastUpdate : "never"));
                    }
                });
            }

        }
    };

    /**
     * getPackageInfo throws NameNotFoundException when the package is absent; only that exception
     * sets found to false, so any lookup that returns counts as installed.
     */
    private boolean isWearInstalled(){
        boolean found = true;
        try {
            getActivity().getPackageManager().getPackageInfo("com.google.android.wearable.app", PackageManager.GET_META_DATA);

        } catch (PackageManager.NameNotFoundException e) {
            found = false;
        }
        return found;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     */
    public static HeartRateFragment newInstance(String param1, String param2) {
        return new HeartRateFragment();
    }

    public HeartRateFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupControls(view);

        // Registered after setupControls because the receiver uses the views and the animation
        // created there. It is unregistered in onDestroyView.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mHeartRateReceiver,
                new IntentFilter("heartRateUpdate"));
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_heart_rate, container, false);
    }


    private void setupControls(View view){
        mRateTextView = (TextView)view.findViewById(R.id.textRate);
        mCheckNowButton = (TextView)view.findViewById(R.id.textCheckNow);
        mBeatProgress = (ProgressBar)view.findViewById(R.id.progressBeat);
        mToggleWorkoutModeButton = (ImageButton)view.findViewById(R.id.measureNowButton);
        mContainerWearIsSetup = (LinearLayout)view.findViewById(R.id.containerHeartRateWearSetup);
        mContainerWearNotSetup = (LinearLayout)view.findViewById(R.id.containerNoWearDevice);

        mNextUpdateTextView = (TextView)view.findViewById(R.id.textNextUpdate);
        mLastUpdateTextView = (TextView)view.findViewById(R.id.textLastUpdate);

        mButtonShopWear = (Button)view.findViewById(R.id.buttonShopWear);

        // The stored strings are shown as they were saved, for example the formatted time written
        // by setMeasurementAlarm.
        String nextUpdate = PreferenceReader.getInstance().getNextUpdate();
        mNextUpdateTextView.setText("Next update: " + nextUpdate);

        String lastUpdate = PreferenceReader.getInstance().getLastUpdate();
        mLastUpdateTextView.setText("Last update: " + lastUpdate);

        // -1 means no stored rate; the same rule as the receiver turns it, or any value up to 0,
        // into "--".
        int lastRate = PreferenceReader.getInstance().getLastHeartRate(-1);
        String rate = "--";
        if (lastRate > 0)
            rate = String.valueOf(lastRate);
        mRateTextView.setText(rate);

        // A new chart fragment is made each time the view is built; this field is the one the
        // refresh button and updatePage call requestFitData on.
        mHeartRateChartFragment = HeartRateChartFragment.newInstance(null, null);

        // The chart is put through the activity's fragment manager into a container inside this
        // fragment's layout, in place of the chart of an earlier view.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.heartRateChartFragment, mHeartRateChartFragment).commit();

        mRefreshHistoryButton = (TextView)view.findViewById(R.id.textRefreshHeartRateHistory);
        mRefreshHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mHeartRateChartFragment.requestFitData();
            }
        });


        mButtonShopWear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uriUrl = Uri.parse("http://www.amazon.com/gp/search?ie=UTF8&camp=1789&creative=9325&index=electronics&keywords=android%20wear&linkCode=ur2&tag=AFFILIATE_TAG&linkId=LINK_ID");
                Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
                startActivity(launchBrowser);
            }
        });

        // Starts RequestMeasurementService for an immediate reading, then sets the repeating alarm
        // again from now so the next automatic reading is one full interval away, and shows that
        // time.
        mCheckNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent service = new Intent(getActivity(), RequestMeasurementService.class);
                getActivity().startService(service);
                String nextUpdate = setMeasurementAlarm();
                mNextUpdateTextView.setText("Next update: " + nextUpdate);
            }
        });

        mToggleWorkoutModeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
            }
        });

        mBeatProgress.setProgress(0);
        // The bar sweeps 0 to 100 over 900 ms after a 100 ms delay, so one pulse takes about a
        // second, slow at both ends because of the interpolator. The same listener copies each
        // value to the bar and restarts the animator when it ends.
        mProgressAnimation = ValueAnimator.ofInt(0, 100);
        mBeatAnimationListener = new BeatAnimationListener(mBeatProgress, mProgressAnimation);

        mProgressAnimation.addListener(mBeatAnimationListener);
        mProgressAnimation.addUpdateListener(mBeatAnimationListener);
        mProgressAnimation.setDuration(900);
        mProgressAnimation.setStartDelay(100);
        mProgressAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // -1 means no stored mode, so no pulse on open; only modes 1 and 2 start it, which shows a
        // measurement that was already running before this view was built.
        int monitoringMode = PreferenceReader.getInstance().getMonitoringNow(-1);
        if (monitoringMode == MODE_CONTINUAL || monitoringMode == MODE_ONE){
            mBeatAnimationListener.mKeepRunning = true;
            mProgressAnimation.start();
        }

        // Exactly one of the two containers is visible, chosen by whether the package checked in
        // isWearInstalled is present.
        if (isWearInstalled()){
            mContainerWearIsSetup.setVisibility(View.VISIBLE);
            mContainerWearNotSetup.setVisibility(View.GONE);
        }else{
            mContainerWearIsSetup.setVisibility(View.GONE);
            mContainerWearNotSetup.setVisibility(View.VISIBLE);
        }


    }

    @Override
    public void updatePage(boolean includeHistory){
        if (includeHistory){
            mHeartRateChartFragment.requestFitData();
        }
    }

    public String setMeasurementAlarm(){
        return setMeasurementAlarm(getActivity());
    }

    /**
     * A frequency of -1 cancels the alarm and stores "unscheduled". Otherwise, for 15 minutes,
     * milliseconds is 15 × 60 × 1000 = 900000: the first alarm fires about 900000 ms after the
     * current elapsed time and then repeats about every 900000 ms, and the returned text is the
     * wall-clock time 15 minutes from now in the default locale format.
     */
    public static String setMeasurementAlarm(Context context){
        String nextUpdateTime = "unscheduled";
        int minutes = PreferenceReader.getInstance().getHrFrequency(-1);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, RequestMeasurementReceiver.class);
        // Each call builds the broadcast PendingIntent from the same explicit intent and request
        // code 0, so cancel and setInexactRepeating act on the one measurement alarm.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        if (minutes == -1){
            alarmManager.cancel(alarmPendingIntent);
        }else {
            // The product stays within int range up to 35791 minutes.
            int milliseconds = minutes * 60 * 1000;
            // ELAPSED_REALTIME_WAKEUP counts from boot, so changes to the wall clock do not move
            // the alarm, and it wakes the device. Because the repeat is inexact, the stored time
            // is an estimate.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + milliseconds,
                    milliseconds, alarmPendingIntent);
            Date d = new Date(System.currentTimeMillis() + milliseconds);
            nextUpdateTime = DateFormat.getDateTimeInstance().format(d);
        }
        // The result is stored in both branches, so the next view built by setupControls shows the
        // same text.
        PreferenceReader.getInstance().setNextUpdate(nextUpdateTime);

        return nextUpdateTime;
    }

    @Override
    public void onDestroyView() {
        // The receiver and the pulse belong to this view: the pulse would otherwise restart itself
        // for good, and a new view registers the receiver again.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mHeartRateReceiver);
        mBeatAnimationListener.mKeepRunning = false;
        // Cancelling an animator also calls onAnimationEnd; clearing mKeepRunning first keeps that
        // call from starting the pulse again.
        mProgressAnimation.cancel();
        super.onDestroyView();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the interface fails here at attach time with
            // a ClassCastException that names the activity.
            mListener = (OnHeartRateFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnHeartRateFragmentInteractionListener {
        public void onHeartRateFragmentInteraction(Uri uri);
    }

    /**
     * Serves as both the lifecycle and the update listener of one animator. It moves the bar with
     * each animated value and loops the pulse by starting the animator again from onAnimationEnd.
     */
    private class BeatAnimationListener implements Animator.AnimatorListener,
            ValueAnimator.AnimatorUpdateListener{
        private ProgressBar mProgressChecking;
        ValueAnimator mProgressAnimation;
        /**
         * Read only in onAnimationEnd; the fragment sets it before each start and clears it to
         * stop the loop.
         */
        public boolean mKeepRunning = true;

        public BeatAnimationListener(ProgressBar progressChecking, ValueAnimator progressAnimation){
            mProgressChecking = progressChecking;
            mProgressAnimation = progressAnimation;
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }

        @Override
        public void onAnimationUpdate(ValueAnimator valueAnimator) {
            int curValue = (Integer)valueAnimator.getAnimatedValue();
            mProgressChecking.setProgress(curValue);
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // The bar goes back to 0 after every sweep, including the last one when the loop
            // stops, so it never stays full.
            mProgressChecking.setProgress(0);
            if (mKeepRunning){
                //Restart
                mProgressAnimation.start();
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }
}
