package com.sollanor.perfectcinch.helpers;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public class MeasureHelper {

    /**
     * The size a view takes for one measure spec: the exact size when the spec gives one, else
     * defaultDp in pixels, kept within the spec's limit when it has one.
     */
    public static int getMeasurement(int measureSpec, int defaultDp) {
        int size = View.MeasureSpec.getSize(measureSpec);
        int preferred = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, defaultDp,
                Resources.getSystem().getDisplayMetrics());
        switch (View.MeasureSpec.getMode(measureSpec)) {
            case View.MeasureSpec.EXACTLY:
                return size;
            case View.MeasureSpec.AT_MOST:
                return Math.min(preferred, size);
            default:
                return preferred;
        }
    }
}
