/*
 * Shows daily step history as a scrollable column chart, with a smaller preview chart that marks
 * the visible window. When the view is created, both charts are cleared and GoogleFitService is
 * started with a step-history request. The result comes back as a local "fitHistory" broadcast,
 * which the receiver turns into labeled columns, date and step axes, and a darkened unlabeled copy
 * for the preview. It then zooms the main chart to about six columns. Viewport changes on the main
 * chart are mirrored onto the preview, and a touch listener keeps horizontal drags on the chart
 * from being taken by the enclosing ScrollView and ViewPager.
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
 * Activities that contain this fragment must implement the
 * {@link OnStepChartFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link StepChartFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class StepChartFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private static final String TAG = "PerfectCinch-ChartFragment";
    /**
     * Number of columns meant to fit in the visible window; previewX divides the column count by
     * it, so 30 days gives a zoom level of 5.
     */
    private static final int mDesiredZoomCount = 6;
    /**
     * Starts at 1 (unzoomed) for the first zoom call in onViewCreated, before any data exists;
     * previewX overwrites it once history arrives.
     */
    private float mZoomLevel = 1.0f;
    private TextView mNoHistory;
    private LinearLayout mFoundHistory;
    private ColumnChartData mChartData;
    /**
     * Built from mChartData, with labels turned off and every value darkened, for the preview
     * chart.
     */
    private ColumnChartData mPreviewData;

    private String mParam1;
    private String mParam2;

    private OnStepChartFragmentInteractionListener mListener;
    private ColumnChartView mColumnChart;
    private PreviewColumnChartView mColumnChartPreview;
    private BroadcastReceiver mFitDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // StepsFragment listens for the same "fitHistory" action and reads "stepsToday", so
            // broadcasts without a stepHistory extra are ignored here.
            if (intent.hasExtra("stepHistory")) {
                // Decides below whether the final zoom is animated; server data zooms without
                // animation.
                boolean serverData = intent.getBooleanExtra("serverData", false);
                // One Column per day, with the step count in the first subcolumn value.
                ArrayList<Column> history = (ArrayList<Column>)intent.getSerializableExtra("stepHistory");

                // An empty history hides the chart layout and shows the no-history text instead.
                if (history.size() > 0) {

                    mFoundHistory.setVisibility(View.VISIBLE);
                    mNoHistory.setVisibility(View.GONE);
                    //We got data, crank it up!
                    int i = 0;
                    int stepsMax = 0;
                    // Timestamp for the first column; it defaults to 0 when the extra is missing.
                    long start = intent.getLongExtra("stepHistoryFirstBucketFound",0);

                    // The chart wraps the same Column objects, so the labels set in the loop below
                    // show up in this data.
                    mChartData = new ColumnChartData(history);

                    List<AxisValue> values = new ArrayList<>();

                    //Loop over it to get labels and max steps
                    for (Column curColumn : history) {
                        curColumn.setHasLabels(true);
                        String arg = getLabelForTimestamp(start);
                        // Axis position i equals the column index, so each date label sits under
                        // its own column.
                        values.add(new AxisValue(i++, arg.toCharArray()));
                        // Each column is taken to be one day after the previous one.
                        start += DateUtils.DAY_IN_MILLIS;

                        // Only the first subcolumn is read, and any fraction is truncated. For
                        // example, 8432.0 becomes the label "8,432" in a locale that groups digits
                        // with commas.
                        int steps = (int) curColumn.getValues().get(0).getValue();
                        String format = String.format("%,d", steps);
                        curColumn.getValues().get(0).setLabel(format.toCharArray());

                        if (steps > stepsMax) {
                            stepsMax = steps;
                        }
                    }


                    mChartData.setAxisXBottom(new Axis(values).setName("Date"));

                    // The Y axis runs from 0 to 110% of the tallest day, with ticks every 1000. A
                    // maximum of 9000 gives a top of 9900 and tick labels 0 through 9000, leaving
                    // room above the highest column.
                    mChartData.setAxisYLeft(Axis.generateAxisFromRange(0f, stepsMax * 1.10f, 1000f).setHasLines(true).setName("Steps"));

                    //Clone it
                    mPreviewData = new ColumnChartData(mChartData);

                    //Style it
                    for (Column curColumn : mPreviewData.getColumns()) {
                        curColumn.setHasLabels(false);
                        for (SubcolumnValue curValue : curColumn.getValues()) {
                            curValue.setColor(ChartUtils.DEFAULT_DARKEN_COLOR);
                        }
                    }

                    mColumnChart.setColumnChartData(mChartData);
                    mColumnChartPreview.setColumnChartData(mPreviewData);

                    // A copy of the preview's full extent, computed from its new data, is given to
                    // both charts so they share the same X range before zooming.
                    Viewport tempViewport = new Viewport(mColumnChartPreview.getMaximumViewport());

                    mColumnChartPreview.setMaximumViewport(tempViewport);
                    mColumnChartPreview.setCurrentViewport(tempViewport);

                    mColumnChart.setMaximumViewport(tempViewport);
                    mColumnChart.setCurrentViewport(tempViewport);
                    // Runs after the viewports are set, because previewX centers on the maximum
                    // viewport's right edge.
                    previewX(!serverData);
                } else {
                    mFoundHistory.setVisibility(View.GONE);
                    mNoHistory.setVisibility(View.VISIBLE);
                }
            }
        }
    };

    public StepChartFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment StepChartFragment.
     */
    public static StepChartFragment newInstance(String param1, String param2) {
        // The two strings go into the arguments bundle, and onCreate reads them back.
        StepChartFragment fragment = new StepChartFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is made with the bare constructor rather than
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Paired with the unregister call in onDestroy. Only local broadcasts inside this app with
        // action "fitHistory" are delivered.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mFitDataReceiver, new IntentFilter("fitHistory"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_steps_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mColumnChart = (ColumnChartView) view.findViewById(R.id.chartSteps);
        mColumnChartPreview = (PreviewColumnChartView) view.findViewById(R.id.chartStepsPreview);

        mFoundHistory = (LinearLayout)view.findViewById(R.id.stepChartYesHistory);
        mNoHistory = (TextView)view.findViewById(R.id.stepChartNoHistory);
        // Stays hidden until a response reports an empty history.
        mNoHistory.setVisibility(View.GONE);

        // Must come after the chart lookups above, because requestFitData clears data on both
        // chart views.
        requestFitData();

        mColumnChart.setZoomEnabled(false);
        // User zoom is off, so zoom is set only from code. With previewX's count/6 formula, this
        // cap is reached only past 6000 columns.
        mColumnChart.setMaxZoom(1000.0f);

        mColumnChart.setZoomLevelWithAnimation(1, 1, mZoomLevel);

        // Horizontal zoom narrows only the X range, so columns keep their full height.
        mColumnChart.setZoomType(ZoomType.HORIZONTAL);
        mColumnChart.setScrollEnabled(true);

        // The preview neither scrolls nor zooms on its own; ViewportListener drives its window
        // from the main chart.
        mColumnChartPreview.setScrollEnabled(false);
        mColumnChartPreview.setZoomEnabled(false);
        mColumnChartPreview.setPreviewColor(ChartUtils.DEFAULT_DARKEN_COLOR);

        mColumnChart.setViewportChangeListener(new ViewportListener());

        // Show the step count of a tapped column in a toast
        mColumnChart.setOnValueTouchListener(new ColumnChartOnValueSelectListener() {

            @Override
            public void onValueDeselected() {

            }

            @Override
            public void onValueSelected(int columnIndex, int subcolumnIndex, SubcolumnValue subcolumnValue) {
                // The label is the comma-formatted step count the receiver set on each value.
                Toast.makeText(getActivity(), new String(subcolumnValue.getLabel()), Toast.LENGTH_SHORT).show();
            }
        });

        //Keep horizontal drags on the chart from being taken over by the enclosing ScrollView and ViewPager.
        mColumnChart.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates of the last ACTION_DOWN, kept in the listener between events
            // so ACTION_MOVE can measure the drag.
            int downX;
            int downY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // The walk relies on the chart having a ScrollView ancestor and, further up, a
                // ViewPager ancestor.
                View curView = v;
                while (!(curView instanceof ScrollView)) {
                    curView = (View) curView.getParent();
                }
                ViewParent scrollView = (ViewParent)curView;

                //Continue upwards from the ScrollView to find the pager
                while (!(curView instanceof ViewPager)) {
                    curView = (View) curView.getParent();
                }
                ViewParent viewPager = (ViewParent)curView;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = (int) event.getRawX();
                        downY = (int) event.getRawY();
                        break;
                    case MotionEvent.ACTION_UP:
                        // On release both parents may intercept again, so later vertical scrolls
                        // and page swipes still work.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        viewPager.requestDisallowInterceptTouchEvent(false);
                        break;
                    case MotionEvent.ACTION_MOVE:

                        int moveX = (int) event.getRawX();
                        int moveY = (int) event.getRawY();

                        int diffX = Math.abs(moveX - downX);
                        int diffY = Math.abs(moveY - downY);
                        // For example, a drag 40 px sideways and 10 px down counts as horizontal.
                        // The block stays in place until ACTION_UP.
                        if (diffX > diffY) {
                            //dragging left-right
                            scrollView.requestDisallowInterceptTouchEvent(true);
                            viewPager.requestDisallowInterceptTouchEvent(true);
                        }
                        break;
                }
                // Returning false lets the chart's own handling (scrolling, value selection) still
                // receive the event.
                return false;
            }
        });
    }

    /**
     * The date is formatted in the default time zone and locale, so each label is the local month
     * and day of the timestamp.
     */
    private String getLabelForTimestamp(long timestamp) {
        Calendar currentDate = Calendar.getInstance();
        currentDate.setTimeInMillis(timestamp);
        //Label each graph point with its month and day.
        final SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
        return sdf.format(currentDate.getTime());
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mFitDataReceiver);
        super.onDestroy();
    }

    /**
     * The result arrives later through mFitDataReceiver. StepsFragment also calls this through its
     * refresh text and updatePage.
     */
    public void requestFitData() {
        //Clear the old data
        mColumnChart.setColumnChartData(null);
        mColumnChartPreview.setColumnChartData(null);

        //Ask the service for the step history
        Intent sendIntent = new Intent(getActivity(), GoogleFitService.class);
        sendIntent.putExtra("requestType", GoogleFitService.REQUEST_STEP_HISTORY);
        getActivity().startService(sendIntent);
    }

    private void previewX(boolean animate) {
        // The zoom level is the column count divided by six. For example, 30 columns gives 5.0, so
        // the window spans a fifth of the X range, about six columns.
        mZoomLevel = mChartData.getAxisXBottom().getValues().size() / (float) mDesiredZoomCount;

        if (animate) {
            // Centers just left of the right edge of the maximum viewport, so the newest days are
            // on screen, and vertically at its middle.
            mColumnChart.setZoomLevelWithAnimation(mColumnChart.getMaximumViewport().right-1, mColumnChart.getMaximumViewport().centerY(), mZoomLevel);
        } else {
            mColumnChart.setZoomLevel(mColumnChart.getMaximumViewport().right-1, mColumnChart.getMaximumViewport().centerY(), mZoomLevel);
        }
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing once onDetach has cleared the listener.
        if (mListener != null) {
            mListener.onStepChartFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnStepChartFragmentInteractionListener; otherwise
            // attaching throws a ClassCastException.
            mListener = (OnStepChartFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference drops the activity too, and onButtonPressed then becomes a no-op.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnStepChartFragmentInteractionListener {
        void onStepChartFragmentInteraction(Uri uri);
    }

    /**
     * Keeps the preview's highlighted window in step with scrolling and zooming on the main chart.
     */
    private class ViewportListener implements ViewportChangeListener {

        @Override
        public void onViewportChanged(Viewport newViewport) {
            // don't use animation, it is unnecessary when using preview chart.
            mColumnChartPreview.setCurrentViewport(newViewport);
        }

    }

}
