/*
 * Shows the paywall screen with a single purchase button. Creating its view sends a screen-view
 * hit to Google Analytics, and tapping the button calls the hosting activity's onPaywallButton.
 * onAttach requires the activity to implement OnPaywallFragmentInteractionListener, so the
 * listener is set before the view is created.
 */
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

public class PaywallFragment extends Fragment {

    /**
     * The hosting activity, cast in onAttach; the click handler reads it.
     */
    private OnPaywallFragmentInteractionListener mListener;

    public static PaywallFragment newInstance() {
        return new PaywallFragment();
    }

    public PaywallFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_paywall, container, false);

        Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("PaywallFragment");
        t.send(new HitBuilders.AppViewBuilder().build());

        // The fragment_paywall layout must contain buttonWelcomePurchase, or the listener call
        // below throws.
        Button purchaseButton = (Button)rootView.findViewById(R.id.buttonWelcomePurchase);

        purchaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The null check covers a click arriving when no listener is set.
                if (mListener != null) {
                    mListener.onPaywallButton();
                }

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host without the interface fails here with a ClassCastException naming the
            // activity.
            mListener = (OnPaywallFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Callback the hosting activity implements to act on the purchase button.
     */
    public interface OnPaywallFragmentInteractionListener {
        public void onPaywallButton();
    }

}
