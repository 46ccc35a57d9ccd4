/*
 * Supplies one 80dp frosted tile per unit of weight change, counting from the start weight in the
 * direction of the delta. Each position maps to a weight. Every tile forwards clicks to one
 * optional listener. When shown, a tile whose weight has a cracked WeightLoss record is cracked
 * again.
 */
package com.sollanor.perfectcinch.models;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

import com.sollanor.perfectcinch.database.WeightLoss;
import com.sollanor.perfectcinch.ui.FrostedImageView;

import java.util.List;

public class ProgressAdapter extends BaseAdapter {
    private Context mContext;

    private int mStartWeight;
    private int mDelta;

    ProgressAdapterListener mListener = null;

    public ProgressAdapter(Context c, int startWeight, int delta) {
        mContext = c;
        mStartWeight = startWeight;
        mDelta = delta;

    }

    public int getCount() {
        // The sign of the delta is dropped, so a delta of -5 still yields five tiles.
        return Math.abs(mDelta);
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        FrostedImageView imageView;
        if (convertView == null) {
            // if it's not recycled, initialize some attributes
            imageView = new FrostedImageView(mContext);
            int widthHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, mContext.getResources().getDisplayMetrics());
            imageView.setLayoutParams(new AbsListView.LayoutParams(widthHeight,widthHeight));
        } else {
            imageView = (FrostedImageView) convertView;
            imageView.requestLayout();
        }

        int currentTileWeight;
        // A delta of zero or less counts down: start 180 with delta -5 gives positions 0 to 4 the
        // weights 180, 179, 178, 177 and 176. A positive delta counts up instead.
        if (mDelta <= 0) {
            currentTileWeight = mStartWeight - position;
        } else {
            currentTileWeight = mStartWeight + position;
        }

        imageView.setWeight(currentTileWeight);

        //pass the click along
        imageView.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // mListener is read at click time, so a listener set after the tiles are built
                // still receives clicks. With no listener set, clicks are ignored.
                if (mListener != null)
                    mListener.onClick((FrostedImageView)v);
            }
        });

        //Load all previously cracked frosted tiles
        List<WeightLoss> found = WeightLoss.find(WeightLoss.class, "weight = ?", String.valueOf(currentTileWeight));
        // Only the first record matching this weight is consulted. When there is no match, the
        // tile stays as set up above.
        if (found.size() > 0) {
            WeightLoss tile = found.get(0);
            if (tile.cracked) {
                FrostedImageView.crack(currentTileWeight);
            }
        }

        return imageView;
    }

    public void setOnClickListener(ProgressAdapterListener listener) {
        mListener = listener;
    }

    public interface ProgressAdapterListener {
        public void onClick(FrostedImageView imageView);
    }


}
