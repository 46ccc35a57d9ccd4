/*
 * Derives calorie and walking estimates from a cached profile read from PreferenceReader: weight
 * (converted to kilograms when the units preference is 0), gender code, age and height. The
 * singleton registers itself as a PreferenceReader observer, so any preference change reloads the
 * cached values. The step-based methods chain: stride length gives distance, distance over a fixed
 * walking speed gives hours, and those hours scale the gross and net calorie figures.
 */
package com.sollanor.perfectcinch.helpers;

import java.util.Observable;
import java.util.Observer;

public class CalculationHelper implements Observer {
    private static CalculationHelper mInstance = null;

    /**
     * -1 marks an unset value. With gender -1, getBaseCalories and strideLength both return -1.
     */
    private double mWeight = -1;
    private int mGender = -1;
    private int mAge = -1;
    private float mHeight = -1;

    private double mWalkingSpeedKph = 4.828030109405518;  //3 mph is average walking speed. 1 mph = 1.6 kph

    private CalculationHelper(){

    }

    /**
     * PreferenceReader.createInstance must already have run, since loadPrefs and addObserver use
     * its instance.
     */
    public static CalculationHelper getInstance(){
        if (mInstance == null){
            mInstance = new CalculationHelper();
            mInstance.loadPrefs();
            PreferenceReader.getInstance().addObserver(mInstance);
        }
        return mInstance;
    }

    public void loadPrefs(){
        if (PreferenceReader.getInstance().getUnits(0) == 0) {  //imperial
            // poundsToKg truncates to whole kilograms: 150 lb becomes 68 kg, and an unset -1
            // becomes 0.
            mWeight = CalculationHelper.poundsToKg(PreferenceReader.getInstance().getWeight(-1f));
        } else {                                                //metric
            mWeight = PreferenceReader.getInstance().getWeight(-1f);
        }
        mGender = PreferenceReader.getInstance().getGender(-1);

        mAge = PreferenceReader.getInstance().getAge(-1);
        mHeight = PreferenceReader.getInstance().getHeight(-1);
    }

    public int getBaseCalories(){
        double baseCals = -1;

        // Resting rate from weight in kg, height in cm and age in years,
        // scaled by 1.1 for activity level

        if (mGender == 0){
            baseCals = (9.56 * mWeight + 1.85 * mHeight - 4.68 * mAge + 655.0) * 1.1;
        } else if (mGender == 1){
            baseCals = (13.75*mWeight + 5*mHeight - 6.76*mAge + 66.0) * 1.1;
        }

        // The cast truncates: gender 1, 70 kg, 175 cm and age 30 give 1700.7 × 1.1 = 1870.77,
        // returned as 1870.
        return (int)baseCals;
    }

    public int strideLength(){
        if (mGender == 0) {
            // Stride comes out in centimetres when height is in centimetres: 170 cm with gender 0
            // gives 70.21, truncated to 70.
            return (int)(.413 * mHeight);
        } else if (mGender == 1) {
            return (int)(.415 * mHeight);
        } else {
            return -1;
        }
    }

    public double walkingDistance(int steps){
        // Converts centimetres to kilometres: a 70 cm stride over 10,000 steps is 700,000 /
        // 100,000 = 7.0 km.
        return (strideLength() * steps) / 100000.0;
    }

    public int grossWalkingCalories(int steps){
        double hoursWalking = timeWalking(steps);

        // At the fixed speed the bracket is about 3.97 per kg per hour. For 70 kg over 7 km (about
        // 1.45 h), that gives about 402.7, truncated to 402.
        double grossCalories = (.0215F *(Math.pow(mWalkingSpeedKph,3)) - (.1765 *(Math.pow(mWalkingSpeedKph,2))) + .871*mWalkingSpeedKph + 1.4577)*mWeight*hoursWalking;

        return (int)grossCalories;
    }

    public double timeWalking(int steps){
        return walkingDistance(steps)/mWalkingSpeedKph;
    }

    public int netWalkingCalories(int steps){
        // Subtracts resting calories for the same hours, using the daily base over 24. With a 1870
        // base and 1.45 h that is 112, so 402 − 112 = 290.
        int netCalories = (int)((getBaseCalories()/24.0)*timeWalking(steps));
        return grossWalkingCalories(steps) - netCalories;
    }

    public int caloriesFromRun(double distance) {
        double netCalories = (.84 + (0.95 * this.mWeight)) * distance * 1.07;
        return (int)netCalories;
    }

    @Override
    public void update(Observable observable, Object data) {
        // PreferenceReader calls this on every preference change, whichever key changed.
        loadPrefs();
    }

    public static int kgToPounds(float weightInKgs) {
        double kgToPound = 2.20462;
        return (int)(weightInKgs*kgToPound);
    }

    public static int poundsToKg(float weightInPounds) {
        double kgToPound = 2.20462;
        return (int)(weightInPounds/kgToPound);
    }

    public static String cmToFeetInches(float heightInCms) {
        double inches = heightInCms/2.54;
        // Rounds to the nearest inch before splitting: 175 cm is 68.9 in, rounded to 69, which
        // gives 5'9".
        int totalInches = (int)Math.round(inches);
        int feet = totalInches/12;
        int partialInch = totalInches % 12;
        return ""+feet +"'" + partialInch+"\"";
    }

    public static String minutesToHoursMinutes(int minutes) {
        int hours = minutes/60;
        int leftOverMins = minutes%60;
        // 135 minutes gives "2 hours, 15 minutes". Only an hours value of exactly 1 uses the
        // singular.
        if (hours == 1){
            return "" + hours+" hour, "+leftOverMins+" minutes";
        } else {
            return "" + hours+" hours, "+leftOverMins+" minutes";
        }
    }
}
