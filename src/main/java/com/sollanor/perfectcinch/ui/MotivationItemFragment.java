/*
 * Shows one motivation image, identified by its URL, with up-vote, down-vote and next-item
 * buttons. The URL travels in the arguments bundle from newInstance and is read in onCreate. When
 * the view is built, any stored vote for that URL in the local Vote table tints the matching
 * button. Each vote click toggles mVoteState, and updateVote then stores it, sends an analytics
 * event, reports it through NetworkHelper and, on a down-vote, asks the parent MotivationFragment
 * to remove the item. After layout, the image is sized to three quarters of the page and loaded
 * with Universal Image Loader.
 */
package com.sollanor.perfectcinch.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.database.Vote;
import com.sollanor.perfectcinch.helpers.NetworkHelper;

import java.util.List;

public class MotivationItemFragment extends Fragment {
    private static final String TAG = "PerfectCinch:MotItem";
    /**
     * Bundle key under which newInstance stores the URL and onCreate reads it back.
     */
    private static String ARG_URL = "ARG_URL";

    private String mUrl;
    /**
     * Zero until the first layout pass sets them; showReadyImage loads nothing while either is
     * zero.
     */
    private int mDesiredWidth, mDesiredHeight;
    /**
     * Holds one of the Vote constants and is shared by both click handlers, requestVoteStatus and
     * updateVote.
     */
    private int mVoteState = Vote.VOTE_NONE;

    /**
     * Passing the URL through arguments lets the system recreate the fragment with its URL after
     * the fragment is destroyed.
     */
    public static MotivationItemFragment newInstance(String url) {
        MotivationItemFragment fragment = new MotivationItemFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public MotivationItemFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mUrl stays null, and every query and image load then uses null.
        if (getArguments() != null) {
            mUrl = getArguments().getString(ARG_URL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        ViewGroup rootView = (ViewGroup)inflater.inflate(R.layout.listitem_motivation, container, false);

        Log.d(TAG, "Creating view: " + mUrl);

        final ImageView downvote = (ImageView)rootView.findViewById(R.id.resistDownvote);
        final ImageView upvote = (ImageView)rootView.findViewById(R.id.resistUpvote);
        ImageView nextItem = (ImageView)rootView.findViewById(R.id.resistScrollDown);

        // Runs before the listeners are attached, so the tint and mVoteState match the stored vote
        // before the first click.
        requestVoteStatus(downvote, upvote);

        downvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicking the active button clears the vote; otherwise it takes over from the
                // other button. For example, with UP stored, a down click tints down, clears up
                // and sets DOWN.
                if (mVoteState == Vote.VOTE_DOWN) {
                    downvote.clearColorFilter();
                    mVoteState = Vote.VOTE_NONE;
                } else {
                    downvote.setColorFilter(getResources().getColor(R.color.accent_motivation));
                    upvote.clearColorFilter();
                    mVoteState = Vote.VOTE_DOWN;
                }
                // Runs on every click, including a change back to VOTE_NONE, which is stored and
                // reported like any other vote.
                updateVote();
            }
        });

        upvote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mVoteState == Vote.VOTE_UP) {
                    upvote.clearColorFilter();
                    mVoteState = Vote.VOTE_NONE;
                } else {
                    upvote.setColorFilter(getResources().getColor(R.color.accent_motivation));
                    downvote.clearColorFilter();
                    mVoteState = Vote.VOTE_UP;
                }
                updateVote();
            }
        });

        nextItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Null when this fragment is not nested; the cast assumes that any parent is a
                // MotivationFragment.
                MotivationFragment parent = (MotivationFragment) getParentFragment();
                if (parent != null) {
                    parent.scrollToNext();
                }
            }
        });

        return rootView;
    }

    private void requestVoteStatus(ImageView downvote, ImageView upvote) {
        // Looks up votes by URL and uses only the first match, if any.
        List<Vote> exists = Vote.find(Vote.class, "url = ?", mUrl);
        if (exists.size() > 0) {
            Vote curVote = exists.get(0);
            mVoteState = curVote.vote;
            // For VOTE_NONE, neither button is touched, so both keep the look the layout gives
            // them.
            if (mVoteState == Vote.VOTE_UP) {
                downvote.clearColorFilter();
                upvote.setColorFilter(getResources().getColor(R.color.accent_motivation));

            } else if (mVoteState == Vote.VOTE_DOWN) {
                upvote.clearColorFilter();
                downvote.setColorFilter(getResources().getColor(R.color.accent_motivation));
            }
        }
    }

    private void updateVote() {
        // Updates the first stored row for this URL, or inserts a new one when none exists, so
        // repeated clicks reuse a single row.
        List<Vote> exists = Vote.find(Vote.class, "url = ?", mUrl);
        if (exists.size() > 0) {
            Vote curVote = exists.get(0);
            curVote.vote = mVoteState;
            curVote.save();
        } else {
            Vote vote = new Vote(mUrl, mVoteState);
            vote.save();
        }

        Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
        t.enableAdvertisingIdCollection(true);
        // The label carries the numeric vote state, for example "vote_" followed by the value of
        // Vote.VOTE_UP.
        t.send(new HitBuilders.EventBuilder().setCategory("button").setAction("clicked").setLabel("vote_" + mVoteState).build());

        // The reply handler ignores every message, so the local state and tint stay as set
        // whatever the network result.
        NetworkHelper.voteFor(mUrl, mVoteState, new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        });

        // A down-vote removes this item from the parent pager; this fragment's page is then
        // rebuilt away.
        if (mVoteState == Vote.VOTE_DOWN) {
            MotivationFragment parent = (MotivationFragment) getParentFragment();
            parent.itemDownVoted(mUrl, this);
        }
    }


    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ViewTreeObserver vto = view.getViewTreeObserver();
        // The listener stays registered, so it runs on every layout pass of the view. Each pass
        // recomputes the size and requests the image again, and the cache options let repeats be
        // served from memory or disk.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
            if (view != null){
                // Three quarters of the page in each dimension; for example, an 800 by 480 px page
                // gives 600 by 360.
                mDesiredHeight = (int)(view.getHeight() * 0.75);
                mDesiredWidth = (int)(view.getWidth() * 0.75);

                showReadyImage();
            }
            }
        }
        );

    }

    private void showReadyImage() {
        // Null once the view is gone, in which case nothing is loaded.
        if (getView() != null) {
            if (mDesiredHeight > 0 && mDesiredWidth > 0) {
                ImageView imageView = (ImageView)getView().findViewById(R.id.imageResistContent);
                imageView.getLayoutParams().width = mDesiredWidth;
                imageView.getLayoutParams().height = mDesiredHeight;

                // Shows the loading drawable until the image arrives and keeps the result in
                // memory and on disk for later pages.
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                        .cacheInMemory(true)
                        .cacheOnDisk(true)
                        .showImageOnLoading(R.drawable.loading)
                        .build();
                ImageLoader.getInstance().displayImage(mUrl, imageView, options);
            }
        }
    }

    /**
     * Returns the URL this page was created for, or null if no arguments were given.
     */
    public String getUrl() {
        return mUrl;
    }
}
