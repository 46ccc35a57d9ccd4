package com.sollanor.perfectcinch.ui;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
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
 * {@link WelcomeConnectFragment.OnWelcomeConnectFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WelcomeConnectFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WelcomeConnectFragment extends Fragment {

    private OnWelcomeConnectFragmentInteractionListener mListener;

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment WelcomeConnectFragment.
     */
    public static WelcomeConnectFragment newInstance() {
        return new WelcomeConnectFragment();
    }
    public WelcomeConnectFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_welcome_connect, container, false);

        // A screen view hit is sent each time the view is created, not once per fragment.
        Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("WelcomeConnectFragment");
        t.send(new HitBuilders.AppViewBuilder().build());

        final Button connectButton = (Button)rootView.findViewById(R.id.buttonWelcomeConnect);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens until a listener is attached.
                if (mListener != null) {
                    mListener.onWelcomeConnectButton();

                    // Disabling the button blocks repeat connect taps; it stays disabled until the
                    // view is created again.
                    connectButton.setEnabled(false);
                    connectButton.setText("CONNECTING...");
                    // The spinner goes in the left slot; getCompoundDrawables returns left, top,
                    // right, bottom, so index 0 below is this drawable.
                    connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.spinner_animation, 0, 0, 0);
                    // Left 40 and right 120 pixels of padding leave space for the spinner beside
                    // the text.
                    connectButton.setPadding(40,0,120,0);

                    // Get the left compound drawable, which is an AnimationDrawable.
                    AnimationDrawable anim = (AnimationDrawable)connectButton.getCompoundDrawables()[0];

                    // Start the animation.
                    anim.start();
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
            mListener = (OnWelcomeConnectFragmentInteractionListener) activity;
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
    public interface OnWelcomeConnectFragmentInteractionListener {
        public void onWelcomeConnectButton();
    }

}
