/*
 * Charts the daily heart rate history in a scrollable column chart above a preview chart that
 * marks the part in view. The fragment registers for "fitHistory" in onCreate and unregisters in
 * onDestroy. onViewCreated finds and sets up the charts, then calls requestFitData, which clears
 * them and asks GoogleFitService for REQUEST_HEART_RATE_HISTORY. The receiver fills both charts
 * from the columns, labels each with its date and zooms the main chart so about six columns show;
 * scrolling the main chart moves the preview's window.
 */
package com.sollanor.perfectcinch.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.services.GoogleFitService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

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
 * The heart rate history, one column a day with the day's average, charted like the step history.
 * Use the {@link HeartRateChartFragment#newInstance} factory method to create an instance.
 */
public class HeartRateChartFragment extends Fragment {
    /**
     * Number of columns wanted in view at once; the zoom level is the column count divided by
     * this, so 12 columns give zoom 2, which shows half the range, or six columns.
     */
    private static final int mDesiredZoomCount = 6;

    private LinearLayout mFoundHistory;
    private TextView mNoHistory;
    private ColumnChartView mChart;
    private PreviewColumnChartView mChartPreview;

    /**
     * Handles "fitHistory" broadcasts that carry "heartRateHistory".
     */
    private BroadcastReceiver mFitDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The same action carries every GoogleFitService answer, such as steps, calories or
            // the connect result, so anything without this extra is ignored.
            if (!intent.hasExtra("heartRateHistory")) {
                return;
            }
            ArrayList<Column> history = (ArrayList<Column>) intent.getSerializableExtra("heartRateHistory");
            // An empty list means no day in the history window had a reading; the no-history text
            // then shows and the charts are left untouched.
            mFoundHistory.setVisibility(history.size() > 0 ? View.VISIBLE : View.GONE);
            mNoHistory.setVisibility(history.size() > 0 ? View.GONE : View.VISIBLE);
            if (history.size() == 0) {
                return;
            }
            // Start of the first charted day; each column moves it on one day, so with five
            // columns the labels run from four days ago to today.
            long day = intent.getLongExtra("stepHistoryFirstBucketFound", 0);
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.getDefault());
            List<AxisValue> labels = new ArrayList<>();
            for (Column column : history) {
                column.setHasLabels(true);
                labels.add(new AxisValue(labels.size(), sdf.format(new Date(day)).toCharArray()));
                day += DateUtils.DAY_IN_MILLIS;
                // Each column has one subcolumn, the day's average, and it is labelled as a whole
                // number, so 72.6 shows as 72.
                SubcolumnValue average = column.getValues().get(0);
                average.setLabel(String.valueOf((int) average.getValue()).toCharArray());
            }
            ColumnChartData chartData = new ColumnChartData(history);
            chartData.setAxisXBottom(new Axis(labels).setName("Date"));
            chartData.setAxisYLeft(new Axis().setHasLines(true).setName("Beats per minute"));

            // The preview is built from the main chart's data, then drops the labels and darkens
            // the bars.
            ColumnChartData previewData = new ColumnChartData(chartData);
            for (Column column : previewData.getColumns()) {
                column.setHasLabels(false);
                column.getValues().get(0).setColor(ChartUtils.DEFAULT_DARKEN_COLOR);
            }
            mChart.setColumnChartData(chartData);
            mChartPreview.setColumnChartData(previewData);

            // Both charts take the preview's full range as their maximum and current viewport, so
            // the preview shows every day and the main chart scrolls over the same range.
            Viewport viewport = new Viewport(mChartPreview.getMaximumViewport());
            mChartPreview.setMaximumViewport(viewport);
            mChartPreview.setCurrentViewport(viewport);
            mChart.setMaximumViewport(viewport);
            mChart.setCurrentViewport(viewport);
            // About six days in view, the newest at the right.
            mChart.setZoomLevel(viewport.right - 1, viewport.centerY(), history.size() / (float) mDesiredZoomCount);
        }
    };

    /**
     * The parameters are unused, so every instance starts the same.
     */
    public static HeartRateChartFragment newInstance(String param1, String param2) {
        return new HeartRateChartFragment();
    }

    public HeartRateChartFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered for the fragment's whole life and paired with the removal in onDestroy.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mFitDataReceiver, new IntentFilter("fitHistory"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_heart_rate_chart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mFoundHistory = (LinearLayout) view.findViewById(R.id.heartRateChartYesHistory);
        mNoHistory = (TextView) view.findViewById(R.id.heartRateChartNoHistory);
        // Hidden until the first answer decides between this text and the charts.
        mNoHistory.setVisibility(View.GONE);
        mChart = (ColumnChartView) view.findViewById(R.id.chartHeartRate);
        mChartPreview = (PreviewColumnChartView) view.findViewById(R.id.chartHeartRatePreview);

        // Pinch zoom is off but scrolling is on, so the user pans across days at the zoom the
        // receiver sets; setMaxZoom raises the highest level setZoomLevel may reach.
        mChart.setZoomEnabled(false);
        mChart.setMaxZoom(1000f);
        mChart.setScrollEnabled(true);
        // The preview takes no touch input and only follows the main chart.
        mChartPreview.setScrollEnabled(false);
        mChartPreview.setZoomEnabled(false);
        mChartPreview.setPreviewColor(ChartUtils.DEFAULT_DARKEN_COLOR);
        // Each scroll of the main chart moves the preview's marked window to the same viewport.
        mChart.setViewportChangeListener(new ViewportChangeListener() {
            @Override
            public void onViewportChanged(Viewport newViewport) {
                mChartPreview.setCurrentViewport(newViewport);
            }
        });

        requestFitData();
    }

    @Override
    public void onDestroy() {
        // Unregisters through getActivity(), matching the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mFitDataReceiver);
        super.onDestroy();
    }

    /**
     * Clears the charts, then asks the service for the history, which arrives as a "fitHistory"
     * broadcast.
     */
    public void requestFitData() {
        // Cleared first, so old columns do not show while the new history is read.
        mChart.setColumnChartData(null);
        mChartPreview.setColumnChartData(null);
        Intent intent = new Intent(getActivity(), GoogleFitService.class);
        intent.putExtra("requestType", GoogleFitService.REQUEST_HEART_RATE_HISTORY);
        getActivity().startService(intent);
    }
}
