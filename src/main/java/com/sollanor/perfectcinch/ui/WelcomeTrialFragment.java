package com.sollanor.perfectcinch.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sollanor.perfectcinch.R;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WelcomeTrialFragment.OnWelcomeTrialFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WelcomeTrialFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WelcomeTrialFragment extends Fragment {

    private OnWelcomeTrialFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment WelcomeTrialFragment.
     */
    public static WelcomeTrialFragment newInstance() {
        return new WelcomeTrialFragment();
    }
    public WelcomeTrialFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_welcome_trial, container, false);

        // A screen view hit is sent on every view creation.
        Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("WelcomeTrialFragment");
        t.send(new HitBuilders.AppViewBuilder().build());

        Button trialButton = (Button)rootView.findViewById(R.id.buttonWelcomeTrial);
        trialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until a listener is attached; the button stays enabled, so
                // repeat taps call the listener again.
                if (mListener != null) {
                    mListener.onWelcomeTrialButton();
                }
            }
        });

        return rootView;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement this listener or attaching fails with this message.
            mListener = (OnWelcomeTrialFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnWelcomeTrialFragmentInteractionListener {
        public void onWelcomeTrialButton();
    }

}
