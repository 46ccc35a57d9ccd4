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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.services.GoogleFitService;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link OnStepsFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link StepsFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StepsFragment extends Fragment implements CinchFragmentInterface {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    public static final String TAG = "PerfectCinch";

    private ProgressBar mStepProgress;
    private TextView mStepsTextView;
    private TextView mRefreshHistoryButton;
    private StepChartFragment mStepChartFragment;
    /**
     * Handles "fitHistory" broadcasts that carry "stepsToday". History sent on the same action is
     * drawn by StepChartFragment.
     */
    private BroadcastReceiver mFitDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("stepsToday")) {
                int todaySteps = intent.getIntExtra("stepsToday", 0);
                mStepsTextView.setText(String.format("%,d",todaySteps));
                int stepGoal = PreferenceReader.getInstance().getGoalSteps(-1);
                // Sets the percentage of the goal, so 7,500 of 10,000 steps gives 75.
                mStepProgress.setProgress((int)(todaySteps*100.0f/stepGoal));

            }
        }
    };

    private String mParam1;
    private String mParam2;

    private OnStepsFragmentInteractionListener mListener;

    public StepsFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment. The parameters are currently ignored.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment StepsFragment.
     */
    public static StepsFragment newInstance(String param1, String param2) {
        // The parameters are never stored, so both are ignored.
        return new StepsFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mFitDataReceiver, new IntentFilter("fitHistory"));
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mFitDataReceiver);
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_steps, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Must run before requestFitData, which writes to the views set up here.
        setupControls(view);
        requestFitData();
    }

    private void setupControls(View view) {
        mStepsTextView = (TextView)view.findViewById(R.id.textSteps);
        mStepProgress = (ProgressBar)view.findViewById(R.id.progressSteps);
        // Puts a new chart fragment in the activity's fragment manager, inside the
        // stepChartFragment container, each time this view is created, in place of an earlier one.
        mStepChartFragment = StepChartFragment.newInstance(null,null);
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.stepChartFragment, mStepChartFragment).commit();
        mRefreshHistoryButton = (TextView)view.findViewById(R.id.textRefreshStepsHistory);
        mRefreshHistoryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reloads only the history, not today's count.
                mStepChartFragment.requestFitData();
            }
        });
        mStepProgress.setProgress(0);
    }

    public void requestFitData() {
        //Request most recent data
        mStepsTextView.setText("Loading...");
        mStepProgress.setProgress(0);
        Intent sendIntent = new Intent(getActivity(), GoogleFitService.class);
        sendIntent.putExtra("requestType", GoogleFitService.REQUEST_STEPS_TODAY);
        getActivity().startService(sendIntent);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnStepsFragmentInteractionListener) activity;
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

    @Override
    public void updatePage(boolean includeHistory) {
        // When false, nothing is refreshed.
        if (includeHistory) {
            requestFitData();
            //Update the history too
            mStepChartFragment.requestFitData();
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnStepsFragmentInteractionListener {
        void onStepsFragmentInteraction(Uri uri);
    }
}
