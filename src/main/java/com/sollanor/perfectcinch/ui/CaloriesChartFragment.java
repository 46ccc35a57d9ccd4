/*
 * Shows a stacked column chart of daily calories, one column per day, above a dimmed preview chart
 * that mirrors the visible window. Once the view exists, the fragment clears both charts and
 * starts GoogleFitService to fetch calorie history. The reply comes back as a local "fitHistory"
 * broadcast, whose receiver is registered in onCreate and removed in onDestroy. That receiver
 * labels the columns with dates and totals, builds the preview data, aligns the viewports and
 * zooms to about six days. A touch listener stops the enclosing ScrollView and ViewPager from
 * taking horizontal drags meant for the chart.
 */
package com.sollanor.perfectcinch.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.services.GoogleFitService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lecho.lib.hellocharts.gesture.ZoomType;
import lecho.lib.hellocharts.listener.ColumnChartOnValueSelectListener;
import lecho.lib.hellocharts.listener.ViewportChangeListener;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.AxisValue;
import lecho.lib.hellocharts.model.Column;
import lecho.lib.hellocharts.model.ColumnChartData;
import lecho.lib.hellocharts.model.SubcolumnValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.util.ChartUtils;
import lecho.lib.hellocharts.view.ColumnChartView;
import lecho.lib.hellocharts.view.PreviewColumnChartView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link CaloriesChartFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class CaloriesChartFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * The number of day columns to show at once. previewX divides the column count by it to get
     * the horizontal zoom.
     */
    private static final int mDesiredZoomCount = 6;
    private static final String TAG = "PerfectCinch-ChartFragment";

    private String mParam1;
    private String mParam2;
    /**
     * The horizontal zoom factor, which starts at 1. previewX recomputes it from the number of
     * columns once data arrives.
     */
    private float mZoomLevel = 1f;

    /**
     * The attached activity, set in onAttach and cleared in onDetach. It is null while the
     * fragment is detached.
     */
    private OnCaloriesChartFragmentInteractionListener mListener;
    private LinearLayout mFoundHistory;
    private TextView mNoHistory;
    private ColumnChartView mColumnChart;
    private PreviewColumnChartView mColumnChartPreview;
    /**
     * The main chart data, rebuilt on each reply. previewX reads its bottom axis, so it must be
     * set before previewX runs.
     */
    private ColumnChartData mChartData;
    /**
     * Derived from mChartData after its labels and axes are set, then shown in the preview chart.
     */
    private ColumnChartData mPreviewData;

    public CaloriesChartFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment CaloriesChartFragment.
     */
    public static CaloriesChartFragment newInstance(String param1, String param2) {
        CaloriesChartFragment fragment = new CaloriesChartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Paired with the unregister in onDestroy, so replies are received from the fragment's
        // creation until its destruction.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFitDataReceiver, new IntentFilter("fitHistory"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_calories_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mFoundHistory = (LinearLayout)view.findViewById(R.id.calorieChartYesHistory);
        mNoHistory = (TextView)view.findViewById(R.id.calorieChartNoHistory);
        // The empty-history message stays hidden until a reply arrives with no columns.
        mNoHistory.setVisibility(View.GONE);

        mColumnChart = (ColumnChartView)view.findViewById(R.id.chartCalories);
        mColumnChartPreview = (PreviewColumnChartView)view.findViewById(R.id.chartCaloriesPreview);

        // This must run after both chart views are found, because it clears their data before
        // asking for fresh history.
        requestFitData();

        //Chart interactions
        mColumnChart.setZoomEnabled(false);
        // Pinch zoom is off, so zoom changes only in code. The high ceiling lets previewX zoom far
        // in on long histories: 600 days divided by 6 gives a level of 100.
        mColumnChart.setMaxZoom(1000f);
        mColumnChart.setZoomLevelWithAnimation(1, 1, mZoomLevel);
        mColumnChart.setZoomType(ZoomType.HORIZONTAL);
        mColumnChart.setScrollEnabled(true);
        // The preview only reflects the main chart's viewport and takes no gestures of its own.
        mColumnChartPreview.setScrollEnabled(false);
        mColumnChartPreview.setZoomEnabled(false);
        mColumnChartPreview.setPreviewColor(ChartUtils.DEFAULT_DARKEN_COLOR);
        // Keeps the preview's highlighted window in step with every scroll of the main chart.
        mColumnChart.setViewportChangeListener(new ViewportListener());

        mColumnChart.setOnValueTouchListener(new ColumnChartOnValueSelectListener() {

            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue value) {
                // Only the first subcolumn of each column carries the formatted total, and the
                // others get empty labels. Touching those others therefore shows no toast.
                if((value != null)&& (value.getLabel() != null) && (value.getLabel().length > 0)) {
                    Toast.makeText(getActivity(), "Total calories: " + (new String(value.getLabel())), Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onValueDeselected() {

            }
        });

        //Determine if this can be touched to get the view to scroll horizontally.
        mColumnChart.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates of the last ACTION_DOWN, used to tell horizontal drags from
            // vertical ones.
            int downX;
            int downY;
            int dragthreshold = 30;
            boolean lockItDown = false;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                View curView = v;
                // Walks up from the chart to the nearest ScrollView ancestor, then continues from
                // there to a ViewPager above it. The layout must nest the chart inside both, in
                // that order.
                while(!(curView instanceof ScrollView)) {
                    curView = (View)curView.getParent();
                }

                final ViewParent stopScroll = (ViewParent)curView;

                while(!(curView instanceof ViewPager)) {
                    curView = (View)curView.getParent();
                }

                final ViewParent stopPager = (ViewParent)curView;


                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        int deltaX = Math.abs((int)event.getRawX() - downX);
                        int deltaY = Math.abs((int)event.getRawY() - downY);
                        // A drag that has moved further sideways than vertically stops both
                        // ancestors from intercepting the rest of the gesture, so the chart
                        // scrolls instead of the page or the pager. For example, 40px across and
                        // 10px down counts as sideways.
                        if (deltaX > deltaY) {
                            stopScroll.requestDisallowInterceptTouchEvent(true);
                            stopPager.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;
                    // Lifting the finger hands interception back to the ScrollView and ViewPager
                    // for the next gesture.
                    case MotionEvent.ACTION_UP:
                        stopScroll.requestDisallowInterceptTouchEvent(false);
                        stopPager.requestDisallowInterceptTouchEvent(false);
                        break;
                }
                // Returning false leaves the event for the chart's own scrolling and value
                // selection.
                return false;
            }
        });
    }

    /**
     * Formats a millisecond timestamp in the device's time zone as a zero-padded month and day
     * joined by a hyphen.
     */
    private String getLabelForTimestamp(long timestamp) {
        Calendar pointTime = Calendar.getInstance();
        pointTime.setTimeInMillis(timestamp);
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());

        return sdf.format(pointTime.getTime());
    }

    @Override
    public void onDestroy() {
        // Unregisters the same receiver instance that onCreate registered.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFitDataReceiver);
        super.onDestroy();
    }

    /**
     * Clearing both charts first keeps stale columns off screen while the service works. They are
     * filled again only when the fitHistory broadcast arrives.
     */
    public void requestFitData() {
        mColumnChart.setColumnChartData(null);
        mColumnChartPreview.setColumnChartData(null);


        Intent intent = new Intent(getActivity(), GoogleFitService.class);
        // The reply arrives as a "fitHistory" local broadcast.
        intent.putExtra("requestType", GoogleFitService.REQUEST_CALORIE_HISTORY);
        getActivity().startService(intent);
    }

    private BroadcastReceiver mFitDataReceiver = new BroadcastReceiver() {
            // Broadcasts without a calorieHistory extra are ignored entirely. An empty list swaps
            // in the no-history message instead of the charts.
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                if (intent.hasExtra("calorieHistory")) {
                    // When this flag is false, the final zoom animates; when it is true, the zoom
                    // jumps straight to its level.
                    boolean serverData = intent.getBooleanExtra("serverData", false);
                    // Each Column must hold at least three subcolumn values, because indexes 0 to
                    // 2 are labeled below.
                    ArrayList<Column> history = (ArrayList<Column>)intent.getSerializableExtra("calorieHistory");
                    if (history.size() > 0) {
                        mFoundHistory.setVisibility(View.VISIBLE);
                        mNoHistory.setVisibility(View.GONE);
                        // The timestamp used for the first column's date label. Each later column
                        // is labeled one day further on.
                        long oldestTimestamp = intent.getLongExtra("stepHistoryFirstBucketFound", 0);


                        mChartData = new ColumnChartData(history);

                        // i is the x position of each axis label and matches the column's index in
                        // history.
                        int i=0;
                        long currentAxisTimestamp = oldestTimestamp;
                        List<AxisValue> values = new ArrayList<AxisValue>();
                        for (Column curColumn : history) {
                            curColumn.setHasLabels(true);

                            //add the date label for the X axis
                            String theLabel = getLabelForTimestamp(currentAxisTimestamp);
                            // Labels are paired with columns by order: column 0 gets the oldest
                            // date, column 1 the next day, and so on. History must therefore run
                            // oldest first, one column per consecutive day.
                            values.add(new AxisValue(i++, theLabel.toCharArray()));
                            //Add 1 day
                            currentAxisTimestamp += DateUtils.DAY_IN_MILLIS;

                            //fill in top label with total number of calories (not calories split by activity)
                            int calorieCount = 0;
                            // The compound += narrows the running float sum back to int at each
                            // step. Values 1200.7, 300.4 and 50.9 give 1200, then 1500, then 1550.
                            for (SubcolumnValue curColumnValue : curColumn.getValues()) {
                                calorieCount += curColumnValue.getValue();
                            }
                            // %,d adds the locale's grouping separators, so 1550 can appear as
                            // "1,550".
                            String calorieLabel = String.format("%,d", calorieCount);
                            curColumn.getValues().get(0).setLabel(calorieLabel.toCharArray());

                            //blank out the labels for the other activity columns
                            curColumn.getValues().get(1).setLabel("".toCharArray());
                            curColumn.getValues().get(2).setLabel("".toCharArray());


                        }

                        mChartData.setAxisXBottom(new Axis(values).setName("Date"));
                        mChartData.setAxisYLeft(new Axis().setHasLines(true).setName("Calories"));

                        // Built from mChartData once labels and axes are set. Its columns then
                        // have labels turned off and every subcolumn painted in the darken color.
                        mPreviewData = new ColumnChartData(mChartData);
                        for (Column curColumn : mPreviewData.getColumns()) {
                            curColumn.setHasLabels(false);
                            for (SubcolumnValue curValue : curColumn.getValues()) {
                                curValue.setColor(ChartUtils.DEFAULT_DARKEN_COLOR);
                            }
                        }

                        // Stacking makes each day one column whose segments add up to the labeled
                        // total.
                        mChartData.setStacked(true);
                        mPreviewData.setStacked(true);

                        mColumnChart.setColumnChartData(mChartData);
                        mColumnChartPreview.setColumnChartData(mPreviewData);

                        // Reset viewports, top viewport has a better default height
                        final Viewport tmpViewport = new Viewport(mColumnChartPreview.getMaximumViewport());
                        // Both charts get the same full range as both their maximum and current
                        // viewport, so the preview window and the main chart start aligned before
                        // previewX zooms in.
                        mColumnChartPreview.setMaximumViewport(tmpViewport);
                        mColumnChartPreview.setCurrentViewport(tmpViewport);
                        mColumnChart.setMaximumViewport(tmpViewport);
                        mColumnChart.setCurrentViewport(tmpViewport);

                        //zoom to greatest intervals possible
                        previewX(!serverData);
                    } else {
                        mFoundHistory.setVisibility(View.GONE);
                        mNoHistory.setVisibility(View.VISIBLE);
                    }
                }
            }
    };

    /**
     * Mirrors each viewport change of the main chart into the preview, which draws it as the
     * highlighted window.
     */
    private class ViewportListener implements ViewportChangeListener {

        @Override
        public void onViewportChanged(Viewport newViewport) {
            // don't use animation, it is unnecessary when using preview chart.
            mColumnChartPreview.setCurrentViewport(newViewport);
        }

    }

    /*
         *  Zooms to 6 days at a time, or less if less samples exist
     */
    private void previewX(boolean animate) {

        // Divides the column count by six. For example, 18 days gives 3, so six columns fill the
        // width, and 4 days gives about 0.67.
        mZoomLevel = mChartData.getAxisXBottom().getValues().size() / (float) mDesiredZoomCount;

        if (animate) {
            // Zoom focuses one unit left of the right edge of the full range, so the newest days
            // are the ones left in view.
            mColumnChart.setZoomLevelWithAnimation(mColumnChart.getMaximumViewport().right - 1, mColumnChart.getMaximumViewport().centerY(), mZoomLevel);
        } else {
            mColumnChart.setZoomLevel(mColumnChart.getMaximumViewport().right - 1, mColumnChart.getMaximumViewport().centerY(), mZoomLevel);
        }
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onCaloriesChartFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host activity that does not implement the listener fails here, at attach time.
            mListener = (OnCaloriesChartFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the activity reference, so onButtonPressed does nothing once the fragment is
        // detached.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnCaloriesChartFragmentInteractionListener {
        void onCaloriesChartFragmentInteraction(Uri uri);
    }

}
