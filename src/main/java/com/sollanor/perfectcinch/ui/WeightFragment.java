/*
 * Shows weight-loss progress as a grid of tiles when both a current and a goal weight are stored,
 * otherwise a prompt that opens SettingsActivity. Tapping a tile cracks it only if it is the start
 * weight or next to a cracked tile; a crack updates FrostedImageView's static state, plays a
 * sound, sends an analytics event, calls NetworkHelper.shedPound, notifies the host activity and
 * is saved as a WeightLoss row. Scrolling the grid moves a background image at half speed and
 * hands the offset to FrostedImageView.mTopOffset so visible tiles redraw against it.
 */
package com.sollanor.perfectcinch.ui;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.database.WeightLoss;
import com.sollanor.perfectcinch.helpers.NetworkHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.models.ProgressAdapter;

import java.util.List;

/**
 * A simple {@link android.support.v4.app.Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link WeightFragment.OnWeightFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link WeightFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class WeightFragment extends Fragment implements ProgressAdapter.ProgressAdapterListener, CinchFragmentInterface  {

    /**
     * Static, so shared by every instance; mStartWeight is the current weight truncated to int and
     * mGoalPounds the signed change to the goal, e.g. weight 180.6 and goal 160 give 180 and -20.
     */
    public static int mStartWeight = -1;
    public static int mGoalPounds = -1;

    private OnWeightFragmentInteractionListener mListener;


    /**
     * Non-null only between onResume and onStop; mSoundId is the id returned by load and passed to
     * play in onClick.
     */
    SoundPool mSoundPool = null;
    int mSoundId = -1;

    private GridView mGridView;
    private LinearLayout mNoGoalSetView;
    private LinearLayout mLearnWeightTapView;
    private Button mButtonSetupGoal;
    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment WeightFragment.
     */
    public static WeightFragment newInstance() {
        return new WeightFragment();
    }

    public WeightFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A fresh pool is built on resume and released in onStop, so the sound is loaded again
        // each time the fragment comes back. A pause without a stop keeps the pool it has.
        if (mSoundPool == null) {
            mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
            mSoundId = mSoundPool.load(getActivity(), R.raw.glass_break, 1);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_weight, container, false);

        mGridView = (GridView) rootView.findViewById(R.id.achieveGrid);
        mNoGoalSetView = (LinearLayout) rootView.findViewById(R.id.containerNoWeightGoal);
        mLearnWeightTapView = (LinearLayout)rootView.findViewById(R.id.containerLearnWeightTap);
        mButtonSetupGoal = (Button)rootView.findViewById(R.id.buttonSetupWeightGoal);

        // Needs the four views found above; updatePage runs it again on the existing view.
        setupControls(rootView);

        return rootView;
    }

    private void setupControls(View rootView) {
        // -1 is the default for an unset value, so the grid appears only when both weights are
        // stored.
        float poundWeight = PreferenceReader.getInstance().getWeight(-1);
        float poundGoalWeight = PreferenceReader.getInstance().getGoalWeight(-1);

        if (poundWeight != -1 && poundGoalWeight != -1) {
            mGridView.setVisibility(View.VISIBLE);
            mNoGoalSetView.setVisibility(View.GONE);
            // The tap hint stays visible until the first successful crack clears the "tap_tile"
            // flag in onClick.
            if (PreferenceReader.getInstance().getFirstRun("tap_tile", true)) {
                mLearnWeightTapView.setVisibility(View.VISIBLE);
            } else {
                mLearnWeightTapView.setVisibility(View.GONE);
            }
            if (poundWeight >= poundGoalWeight) {
                mStartWeight = (int)poundWeight;
                mGoalPounds = ((mStartWeight - (int) poundGoalWeight)) * -1;
            }
            else {
                // Goal above current weight gives a positive count, e.g. 150 and 170 give start
                // 150 and goal +20.
                mStartWeight = (int)poundWeight;
                mGoalPounds = (int)poundGoalWeight - mStartWeight;
            }

            // Registering this fragment as listener routes tile taps to onClick(FrostedImageView).
            ProgressAdapter adapter = new ProgressAdapter(rootView.getContext(), mStartWeight, mGoalPounds);
            adapter.setOnClickListener(this);

            mGridView.setAdapter(adapter);
            mGridView.setHorizontalScrollBarEnabled(false);
            mGridView.setVerticalScrollBarEnabled(false);
            mGridView.setVerticalFadingEdgeEnabled(true);
            mGridView.requestLayout();

        } else {
            mGridView.setVisibility(View.GONE);
            mNoGoalSetView.setVisibility(View.VISIBLE);
            mLearnWeightTapView.setVisibility(View.GONE);
            // Opens settings so the user can store the weights that this method checks.
            mButtonSetupGoal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WeightFragment.this.getActivity(), SettingsActivity.class);
                    WeightFragment.this.getActivity().startActivity(intent);
                }
            });
        }


        final ImageView backImage = (ImageView) rootView.findViewById(R.id.backImagePage);

        // Attached in both branches, even when the grid is hidden.
        mGridView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Builds a pixel estimate of how far the grid has scrolled: two spacings, minus
                // the first child's top (negative when it is partly scrolled off), plus 80 per
                // position and one spacing per three positions; spacing 10, top -30 and index 6
                // give 20 + 30 + 480 + 20 = 550.
                int offset = mGridView.getVerticalSpacing() * 2;
                View c = mGridView.getChildAt(0);
                if (c != null) {
                    offset -= c.getTop();
                }
                int index = mGridView.getFirstVisiblePosition();

                // each row holds three tiles
                offset += 80 * index + (index / 3) * mGridView.getVerticalSpacing();

                DisplayMetrics metrics = WeightFragment.this.getActivity().getResources().getDisplayMetrics();

                // COMPLEX_UNIT_PX returns the value unchanged, so pxOffset equals offset.
                float pxOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,offset,metrics);
                int totalHeight = backImage.getDrawable().getIntrinsicHeight();

                // parallax: the background scrolls at half speed until its bottom edge is reached
                if ((pxOffset / 2) < (totalHeight - backImage.getMeasuredHeight())) {
                    // Adding twice the parent's top before halving makes mTopOffset equal
                    // -(offset/2 + parent top); offset 550 and parent top 40 give 630, then -315.
                    backImage.setTop(-offset / 2);
                    View viewParent = (View) mGridView.getParent();
                    offset += (viewParent.getTop() * 2);
                    FrostedImageView.mTopOffset = (offset/2) * -1;
                }
                else {
                    // Pins the image with its bottom edge at the view's bottom and gives tiles the
                    // matching fixed offset, so further scrolling no longer moves the background.
                    backImage.setTop((totalHeight - backImage.getMeasuredHeight())*-1);

                    View viewParent = (View) mGridView.getParent();
                    int value = viewParent.getTop();
                    FrostedImageView.mTopOffset = (((totalHeight) + value) - (backImage.getMeasuredHeight())) * -1;
                }

                // Redraws each visible child so the tiles pick up the new static offset.
                for (int i = 0; i <= mGridView.getLastVisiblePosition() - mGridView.getFirstVisiblePosition(); i++) {
                    mGridView.getChildAt(i).invalidate();
                }

            }
        });
    }

    /**
     * Tiles crack outward from the start weight: with start 180, 180 cracks first, then 179 or
     * 181; a tap on 175 does nothing until 174 or 176 is cracked, and a cracked tile ignores taps.
     */
    @Override
        public void onClick(FrostedImageView v) {
        int weight = v.getWeight();

        //if not already a crack, and if is our original or adjacent to our original, crack it
        if (FrostedImageView.isCracked(weight)) {
            //do nothing.
        }
        else if (weight == mStartWeight || FrostedImageView.isCracked(weight + 1) || FrostedImageView.isCracked(weight - 1)) {
            FrostedImageView.crack(weight);
            v.invalidate();

            //play a sound
            mSoundPool.play(mSoundId, 1f, 1f, 1, 0, 1f);

            Tracker t = GoogleAnalytics.getInstance(getActivity()).newTracker(R.xml.global_tracker);
            t.enableAdvertisingIdCollection(true);
            t.send(new HitBuilders.EventBuilder()
                            .setCategory("button")
                            .setAction("click")
                            .setLabel("pound_lost")
                            .build()
            );

            // The reply message is ignored, so the local record below is saved whatever the
            // network result.
            NetworkHelper.shedPound(weight, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                }
            });

            if (mListener != null) {
                mListener.onAchieveShedPound();
            }

            // Updates the first existing row for this weight, otherwise inserts a new cracked row.
            List<WeightLoss> loss = WeightLoss.find(WeightLoss.class, "weight = ?", String.valueOf(weight));
            if (loss.size() > 0) {
                WeightLoss l = loss.get(0);
                l.cracked = true;
                l.save();
            }
            else {
                WeightLoss newCrack = new WeightLoss(weight, true);
                newCrack.save();
            }
            PreferenceReader.getInstance().setFirstRun("tap_tile", false);
        }
        }

    public void invalidateGridItems(int pixelOffset) {
        // Stores the horizontal offset in FrostedImageView's static state, then redraws the
        // visible tiles so they use it.
        FrostedImageView.mLeftOffset = pixelOffset;
        for (int i = 0; i <= mGridView.getLastVisiblePosition() - mGridView.getFirstVisiblePosition(); i++) {
            mGridView.getChildAt(i).invalidate();
        }

    }

    @Override
    public void updatePage(boolean includeHistory) {
        // Clears the static cracked set before the grid is rebuilt; getView is non-null only after
        // onCreateView has run.
        FrostedImageView.resetCrackedTiles();
        setupControls(getView());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // Fails fast with a ClassCastException if the host activity does not implement the
            // listener, so onClick can report a shed pound to it.
            mListener = (OnWeightFragmentInteractionListener) activity;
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
    public interface OnWeightFragmentInteractionListener {
        public void onAchieveShedPound();

    }

}
