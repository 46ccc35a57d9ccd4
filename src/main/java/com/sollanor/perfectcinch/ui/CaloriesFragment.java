/*
 * Shows today's calorie breakdown as base, step, exercise and total figures, along with an
 * embedded history chart. onCreate registers a local receiver for "fitHistory" broadcasts and then
 * asks GoogleFitService for today's calorie data. Each broadcast stores the steps and run distance
 * it carries and re-renders through setFitData. onViewCreated binds the views and places the chart
 * fragment in setupControls before rendering, because setFitData writes to those views. updatePage
 * lets the host pager force a re-fetch or just a redraw.
 */
package com.sollanor.perfectcinch.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.helpers.CalculationHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.services.GoogleFitService;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link CaloriesFragment.OnCaloriesFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link CaloriesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class CaloriesFragment extends Fragment implements CinchFragmentInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String TAG = "PerfectCinch";
    /**
     * -1 means no value has arrived from the service yet, and setFitData then leaves the matching
     * tile and the total showing "Loading...".
     */
    private int mSteps = -1;
    /**
     * Raw value of the "runToday" extra, divided by 1000 before it is passed to caloriesFromRun;
     * -1 means it has not been received yet.
     */
    private double mRunDistance = -1;
    private TextView mCaloriesExerciseTextView;
    private TextView mCaloriesStepsTextView;
    private TextView mCaloriesBaseTextView;
    private TextView mCaloriesTotalTextView;
    private TextView mRefreshHistoryButton;
    private LinearLayout mContainerCaloriesSetup;
    private LinearLayout mContainerCaloriesNotSetup;
    private Button mCalorieSetupButton;

    private CaloriesChartFragment mCalorieChartFragment;


    private String mParam1;
    private String mParam2;

    private OnCaloriesFragmentInteractionListener mListener;

    public CaloriesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are currently ignored.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CaloriesFragment.
     */
    public static CaloriesFragment newInstance(String param1, String param2) {
        return new CaloriesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before requestFitData starts the service, so a reply is not
        // missed; it is unregistered in onDestroy to pair the two lifecycle calls.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFitDataReceiver, new IntentFilter("fitHistory"));

        //Get the latest steps we got from fit.
        requestFitData();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calories, container, false);
    }

    /**
     * Results come back asynchronously through mFitDataReceiver rather than as a return value.
     */
    private void requestFitData() {
        Intent intent = new Intent(getActivity(), GoogleFitService.class);
        intent.putExtra("requestType", GoogleFitService.REQUEST_CALORIES_TODAY);
        getActivity().startService(intent);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFitDataReceiver);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        setupControls(view);

        // Update all the fit data.
        setFitData();
    }

    private void setupControls(View view) {
        mCaloriesExerciseTextView = (TextView)view.findViewById(R.id.textCaloriesExercise);
        mCaloriesStepsTextView = (TextView)view.findViewById(R.id.textCaloriesSteps);
        mCaloriesBaseTextView = (TextView)view.findViewById(R.id.textCaloriesBase);
        mCaloriesTotalTextView = (TextView)view.findViewById(R.id.textCaloriesTotal);
        mContainerCaloriesSetup = (LinearLayout)view.findViewById(R.id.containerCaloriesSetup);
        mContainerCaloriesNotSetup = (LinearLayout)view.findViewById(R.id.containerNoCalorieSetup);
        mCalorieSetupButton = (Button)view.findViewById(R.id.buttonSetupCalorieInformation);

        // A new chart fragment is created and swapped into the caloriesChartFragment container
        // each time the view is built, and the refresh button and updatePage reach it through this
        // field.
        mCalorieChartFragment = CaloriesChartFragment.newInstance(null, null);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.caloriesChartFragment, mCalorieChartFragment).commit();
        mRefreshHistoryButton = (TextView)view.findViewById(R.id.textRefreshCalorieHistory);
        mRefreshHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCalorieChartFragment.requestFitData();
            }
        });




        mCalorieSetupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(getActivity(), SettingsActivity.class);
                getActivity().startActivity(i);
            }
        });

    }

    /**
     * Each reader call returns the -1 default when the value is unset, so all four of age, gender,
     * height and weight must be stored; for example, a stored age with no weight returns false.
     */
    private boolean isCalorieInformationAvailable() {
        return PreferenceReader.getInstance().getAge(-1) != -1 &&
                PreferenceReader.getInstance().getGender(-1) !=-1 &&
                PreferenceReader.getInstance().getHeight(-1) != -1 &&
                PreferenceReader.getInstance().getWeight(-1f) != -1f;
    }

    public void setFitData() {
        // Only the visibility of the two containers depends on the profile, and the calorie
        // figures below are computed and written either way.
        if (isCalorieInformationAvailable()) {
            mContainerCaloriesSetup.setVisibility(View.VISIBLE);
            mContainerCaloriesNotSetup.setVisibility(View.GONE);
        } else {
            mContainerCaloriesSetup.setVisibility(View.GONE);
            mContainerCaloriesNotSetup.setVisibility(View.VISIBLE);
        }
        //This is the onscreen tile that displays calorie information.

        mCaloriesExerciseTextView.setText("Loading...");
        mCaloriesStepsTextView.setText("Loading...");
        mCaloriesBaseTextView.setText("Loading...");
        mCaloriesTotalTextView.setText("Loading...");

        // Parts not yet received stay 0 here, but the total is shown only once both steps and run
        // are known.
        int baseCalories = 0;
        int stepCalories = 0;
        int runCalories = 0;
        int totalCalories = 0;

        //Base
        baseCalories = CalculationHelper.getInstance().getBaseCalories();
        // The %,d format adds locale grouping separators, so 1850 becomes 1,850 in an English
        // locale.
        mCaloriesBaseTextView.setText(String.format("%,d", baseCalories));

        //Steps
        if (mSteps != -1) {
            stepCalories = CalculationHelper.getInstance().netWalkingCalories(mSteps);
            mCaloriesStepsTextView.setText(String.format("%,d", stepCalories));
        }

        //Run
        if (mRunDistance != -1) {
            // Example: a runToday value of 5000 is passed as 5.0.
            runCalories = CalculationHelper.getInstance().caloriesFromRun(mRunDistance / 1000.0);
            mCaloriesExerciseTextView.setText(String.format("%,d", runCalories));
        }

        //Total
        if (mSteps != -1 && mRunDistance != -1) {
            totalCalories = baseCalories + stepCalories + runCalories;
            mCaloriesTotalTextView.setText(String.format("%,d", totalCalories));
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here at attach time, and the cast
            // error is rethrown with a clearer message.
            mListener = (OnCaloriesFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }

    }

    @Override
    public void updatePage(boolean includeHistory) {
        // With includeHistory true, both today's figures and the chart history are fetched again,
        // and the new values arrive later through the receiver. The redraw below always runs at
        // once with the cached values. mCalorieChartFragment must already have been set by
        // setupControls.
        if (includeHistory) {
            requestFitData();
            mCalorieChartFragment.requestFitData();
        }
        setFitData();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Handles the two extras independently, so a broadcast missing one keeps the previously stored
     * value and the 0 defaults are never used. Every broadcast triggers a full redraw, even one
     * with neither extra.
     */
    private BroadcastReceiver mFitDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //get todays steps back.
            if (intent.hasExtra("stepsToday")) {
                mSteps = intent.getIntExtra("stepsToday", 0);
            }
            if (intent.hasExtra("runToday")) {
                mRunDistance = intent.getDoubleExtra("runToday", 0);
            }
            setFitData();
        }
    };

    public interface OnCaloriesFragmentInteractionListener {
        void onCaloriesFragmentInteraction(Uri uri);
    }
}
