package com.sollanor.perfectcinch.ui;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;

import com.sollanor.perfectcinch.R;

/**
 * Keeps each page fixed in place while its content slides and its background fades, so pages look
 * revealed rather than pushed. position is the page's offset from the current page, in page
 * widths.
 */
public class SliderTransformer implements ViewPager.PageTransformer {

    public static final int KEY_START_COLOR = 0;
    public static final int KEY_END_COLOR = 1;
    int mLastColor = 0;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        View backImage = view.findViewById(R.id.backImagePage);
        View backImageIcon = view.findViewById(R.id.backImageIcon);
        View secondaryLayout = view.findViewById(R.id.sliderContent);

        // Pages more than one width away are left as they are.
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.

        } else if (position <= 0) { // [-1,0]
            // This page is moving out to the left
            view.setTranslationX(pageWidth * -position);
            if (secondaryLayout != null) {
                // Moves the content back by the same amount, so it slides normally while the page
                // stays put. At position -0.5 with width 1000, the page gets +500 and the content
                // gets -500.
                secondaryLayout.setTranslationX(pageWidth * position);
                if (secondaryLayout instanceof GridView)
                    ((GridView) secondaryLayout).invalidateViews();
            }

            if (backImage != null) {
                backImage.setAlpha(1 + position);
                // The icon starts at 0.8 and is fully faded by position -0.8.
                backImageIcon.setAlpha(0.8f + position);
            }
        } else if (position <= 1) { // (0,1]
            // This page is moving out to the right
            view.setTranslationX(pageWidth * -position);
            if (secondaryLayout != null) {
                secondaryLayout.setTranslationX(pageWidth * position);
                if (secondaryLayout instanceof GridView)
                    ((GridView) secondaryLayout).invalidateViews();
            }

            if (backImage != null) {
                backImage.setAlpha(1 - position);
                backImageIcon.setAlpha(0.8f - position);

                //Find the button
                Button headerButton = (Button) backImageIcon.findViewWithTag("headerButtonTag");
                if (headerButton != null)
                {
                    // Only an exact 1 moves the button. Any fractional position puts it back at 0.
                    if (position == 1) {
                        //Page is fully off to the right: push the button over by a full page width
                        headerButton.setTranslationX(pageWidth * position);
                    } else {
                        //Otherwise keep the button in place
                        headerButton.setTranslationX(0);
                    }
                }
            }
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.

        }
    }
}
