/*
 * Draws one square tile of a grid: a slice of a shared frosted background, the tile's weight in a
 * custom font, an optional rotated crack image, and bevelled edges. The background bitmap, the 500
 * random rotation factors and the weight-to-cracked map are static and are built by the first
 * constructor. Every tile therefore shares them, and the static crack, isCracked and
 * resetCrackedTiles calls need a tile to have been constructed first. setWeight must run before
 * drawing, because onDraw reads the cracked flag for the current weight.
 */
package com.sollanor.perfectcinch.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import com.sollanor.perfectcinch.R;
import com.sollanor.perfectcinch.helpers.MeasureHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * The custom view that draws a frosted glass with a background, a broken glass, and weight written on it.
 */
public class FrostedImageView extends View {
    /**
     * The background is scaled to half the screen width, so tile coordinates are halved when they
     * are sampled from it.
     */
    private static Bitmap mBitmap = null;
    private static Bitmap mBrokenBitmap = null;
    private int mWeight;
    float mTileSizeInPx = 0f;
    Typeface mFont;
    private static Matrix mMatrix;
    private Matrix mBreakMatrix;
    /**
     * Holds one random factor in the range [0,1) for each weight index, and setWeight reads it by
     * weight, so weights must stay between 0 and 499.
     */
    private static ArrayList<Float> mRngFloatList;
    /**
     * Cracked state is keyed by weight, so tiles showing the same weight share it.
     */
    private static HashMap<Integer, Boolean> mCrackedList;
    Paint mTextPaint;
    Paint mTlPaint;
    Paint mBrPaint;
    Paint mShadowPaint;
    /**
     * These offsets shift the sampled background slice and are halved along with the tile
     * coordinates in onDraw.
     */
    public static int mTopOffset = 0;
    public static int mLeftOffset = 0;

    Rect mSrcRect;
    Rect mDstRect;

    public FrostedImageView(Context context) {
        super(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        // The shared bitmaps, random rotations and cracked states are created only once for all tiles.
        if (mBitmap == null) {
            Bitmap temp = BitmapFactory.decodeResource(getResources(), R.drawable.back_weight_glass_2);
            int width = metrics.widthPixels / 2;
            // Keeps the aspect ratio; for example, a 1000x1500 image on a 1080px-wide screen is
            // scaled to 540x810.
            double multiplier = ((double) width / temp.getWidth());
            int height = (int) (temp.getHeight() * (multiplier));
            mBitmap = Bitmap.createScaledBitmap(temp, width, height, false);

            mBrokenBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.broken);
            Random rng = new Random();
            mRngFloatList = new ArrayList<>();
            for (int i = 0; i < 500; i++) {
                mRngFloatList.add(rng.nextFloat());
            }
            mCrackedList = new HashMap<>();
        }

        mFont = Typeface.createFromAsset(context.getAssets(), "fonts/breamcatcher.ttf");
        mTextPaint = new Paint();
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setStyle(Paint.Style.FILL);
        mTextPaint.setTextSize(120);
        mTextPaint.setTypeface(mFont);

        mTlPaint = new Paint();
        mTlPaint.setColor(Color.WHITE);
        mTlPaint.setStrokeWidth(2.0f);

        mBrPaint = new Paint();
        mBrPaint.setColor(Color.BLACK);
        mBrPaint.setStrokeWidth(1.0f);

        mShadowPaint = new Paint();
        mShadowPaint.setColor(Color.GRAY);
        mShadowPaint.setStrokeWidth(1.0f);

        mBreakMatrix = new Matrix();

        // Converts 80dp to pixels, for example 160px at density 2, and this size is used both for
        // the sampled background slice and for the drawn tile.
        mTileSizeInPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80f, metrics);

        mSrcRect = new Rect();
        mDstRect = new Rect();


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = MeasureHelper.getMeasurement(widthMeasureSpec, 80);
        int myHeight = MeasureHelper.getMeasurement(heightMeasureSpec, 80);
        setMeasuredDimension(myWidth, myHeight);
    }

    /**
     * Sets each known weight back to false but keeps its key, so isCracked returns false for it
     * until crack is called again.
     */
    public static void resetCrackedTiles() {
        if (mCrackedList != null) {
            for (int curTile : mCrackedList.keySet()) {
                mCrackedList.put(curTile, false);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int position = getLeft();
        int topPos = getTop();

        // Take the part of the shared background (half screen scale) that lies behind this tile.
        mSrcRect.set(position / 2 + mLeftOffset / 2, topPos / 2 - mTopOffset / 2, (int)((position / 2 +  mTileSizeInPx / 2.0f)+ (mLeftOffset/2)), (int) ((topPos / 2 + mTileSizeInPx / 2.0f))- mTopOffset / 2);
        mDstRect.set(0, 0, (int)mTileSizeInPx, (int)mTileSizeInPx);
        canvas.drawBitmap(mBitmap, mSrcRect, mDstRect, null);

        float x = canvas.getWidth() / 2;
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
        // and centers the digits vertically.
        float y = canvas.getHeight() / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(getWeight()), x, y, mTextPaint);

        //Is it cracked?
        if (mCrackedList.get(mWeight)) {
            //Draw it
            canvas.drawBitmap(mBrokenBitmap, mBreakMatrix, null);
        }

        // The top and left edges are white, and the bottom and right edges are black with a grey
        // inner line, which gives a raised bevel.
        int w = getWidth()-1;
        int h = getHeight()-1;
        canvas.drawLine(0, 0, w, 0, mTlPaint);
        canvas.drawLine(0, 0, 0, h, mTlPaint);
        canvas.drawLine(w, 0, w, h, mBrPaint);
        canvas.drawLine(0, h, w, h, mBrPaint);
        canvas.drawLine(w-1, 1, w-1, h-1, mShadowPaint);
        canvas.drawLine(1, h-1, w-1, h-1, mShadowPaint);
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;

        // The rotation falls between 0 and 359 degrees about the point (120, 120) in the crack
        // bitmap and is fixed per weight, so a weight's crack looks the same on every redraw.
        float rot = 359 * mRngFloatList.get(this.getWeight());
        mBreakMatrix.reset();
        mBreakMatrix.setRotate(rot, 120, 120);

        // Registers the weight as not cracked without overwriting a crack already recorded for it.
        if (!mCrackedList.containsKey(weight)) {
            mCrackedList.put(weight, false);
        }
    }

    public static void crack(int weight) {
        mCrackedList.put(weight, true);
    }

    /**
     * A weight that has not gone through setWeight or crack is not cracked.
     */
    public static boolean isCracked(int weight) {
        return mCrackedList.containsKey(weight) && mCrackedList.get(weight);
    }
}
