/*
 * Hosts a vertically paging list of motivation items, with each page a child fragment supplied by
 * MotivationPagerAdapter through the child fragment manager. Creating the view sends one
 * screen-view hit to Google Analytics, and each page selection sends a pager event. Item fragments
 * call scrollToNext to advance and itemDownVoted to drop their item. itemDownVoted scrolls first
 * and then, after a delay, rebuilds the adapter without that URL. The hosting activity must
 * implement OnResistFragmentInteractionListener, which onAttach enforces.
 */
package com.sollanor.perfectcinch.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.models.MotivationPagerAdapter;

public class MotivationFragment extends Fragment implements CinchFragmentInterface {

    /**
     * Set in onAttach from the hosting activity; onAttach throws before this can hold anything
     * other than that activity.
     */
    private OnResistFragmentInteractionListener mListener;
    private VerticalViewPager mPager;
    MotivationPagerAdapter mPagerAdapter;

    public static MotivationFragment newInstance() {
        return new MotivationFragment();
    }

    public MotivationFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_motivation, container, false);

        // The layout's resistPager view must be a VerticalViewPager, or this cast throws
        // ClassCastException.
        mPager = (VerticalViewPager) rootView.findViewById(R.id.resistPager);

        // The child fragment manager makes each page a nested fragment, so getParentFragment in an
        // item returns this fragment.
        mPagerAdapter = new MotivationPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Keeps up to three pages on each side of the current one built, so nearby items and their
        // images are ready before the user reaches them.
        mPager.setOffscreenPageLimit(3);

        // A new tracker is made from the global_tracker configuration for each hit rather than
        // kept in a field.
        Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
        t.enableAdvertisingIdCollection(true);
        t.setScreenName("ResistFragment");
        t.send(new HitBuilders.AppViewBuilder().build());

        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {}

            @Override
            public void onPageSelected(int i) {
                // Sends one event per page change with the same category, action and label, so the
                // page index is not recorded.
                Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
                t.enableAdvertisingIdCollection(true);
                t.send(new HitBuilders.EventBuilder().setCategory("pager").setAction("changed").setLabel("resist").build());
            }

            @Override
            public void onPageScrollStateChanged(int i) {}
        });

        return rootView;
    }

    public void scrollToNext() {
        // Animated scroll one page forward from wherever the pager currently is.
        mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
    }

    public void itemDownVoted(final String url, final Fragment fragment) {
        scrollToNext();

        //Rebuild the pager without the down-voted item once the scroll has run.
        final Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Read after the delay, so this is the page the scroll landed on. For example,
                // down-voting page 2 scrolls to 3; once the item is removed, the page that was 3
                // becomes 2, so curPos - 1 keeps it in view.
                int curPos = mPager.getCurrentItem();
                // Detaching the adapter before removing the item makes the pager drop its current
                // pages and ask the adapter again when it is reattached.
                mPager.setAdapter(null);
                mPagerAdapter.removeItem(url);
                mPager.setAdapter(mPagerAdapter);
                // Jumps without animation so the rebuild does not show as a second scroll.
                mPager.setCurrentItem(curPos - 1, false);
            }
        }, 300);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Throws at attach time if the activity does not implement the listener, with a
            // message naming the activity.
            mListener = (OnResistFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    public interface OnResistFragmentInteractionListener {
        public void onResistCommit();
    }

    /**
     * Required by CinchFragmentInterface; this fragment does nothing here, whatever includeHistory
     * is.
     */
    @Override
    public void updatePage(boolean includeHistory) {

    }
}
