package com.sollanor.perfectcinch;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.sollanor.perfectcinch.helpers.PreferenceReader;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.Calendar;

import standin.GoogleFit;
import standin.Watch;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a user would (see README.md): mvn -q test -Dtest=StartApp.
 * Options, each a Maven -D property:
 * start.prefs  settings, as key=value;key=value
 * start.fit    Google Fit data points, as type:daysAgo:value;... (types in GoogleFitService)
 * start.watch  readings handed to the watch, as 72;75; the watch's app is installed with them
 * start.taps   what the user does, in order: a text on the screen to tap, "page N" to swipe the
 *              pages to page N, "days N" to move the trial's start N days back, "restart" to
 *              start the app again
 * After the start and after each step it prints the texts on the screen and what the app's server
 * has recorded, and writes
 * target/start-N.png, on a phone screen of 3x density, the one the weight tiles' art is made for.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.reset();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit();
        for (String setting : split("start.prefs")) {
            String[] keyValue = setting.split("=", 2);
            if (keyValue[1].equals("true") || keyValue[1].equals("false")) {
                prefs.putBoolean(keyValue[0], Boolean.parseBoolean(keyValue[1]));
            } else {
                prefs.putString(keyValue[0], keyValue[1]);
            }
        }
        prefs.commit();
        for (String point : split("start.fit")) {
            String[] parts = point.split(":");
            GoogleFit.connect(AppHost.app());
            GoogleFit.insert(AppHost.app(), parts[0], timeDaysAgo(Integer.parseInt(parts[1])), Float.parseFloat(parts[2]));
        }
        for (String reading : split("start.watch")) {
            PackageInfo wearApp = new PackageInfo();
            wearApp.packageName = "com.google.android.wearable.app";
            shadowOf(AppHost.app().getPackageManager()).installPackage(wearApp);
            Watch.handReading(Integer.parseInt(reading));
        }

        Activity activity = AppHost.launch();
        show(activity, 0, "start");
        int step = 0;
        for (String tap : split("start.taps")) {
            if (tap.equals("restart")) {
                activity.finish();
                activity = AppHost.launch();
            } else if (tap.startsWith("page ")) {
                ((ViewPager) activity.findViewById(R.id.mainPager)).setCurrentItem(Integer.parseInt(tap.substring(5)), false);
                AppHost.settle();
            } else if (tap.startsWith("days ")) {
                // The clock can't be moved here: the trial's start moves back instead.
                PreferenceReader preferences = PreferenceReader.getInstance();
                preferences.setTrialStartTime(preferences.getTrialStartTime(0) - Integer.parseInt(tap.substring(5)) * 86400000L);
            } else {
                AppHost.tap(activity, tap);
            }
            show(activity, ++step, tap);
        }
    }

    private static String[] split(String property) {
        String value = System.getProperty(property, "").trim();
        return value.isEmpty() ? new String[0] : value.split("\\s*;\\s*");
    }

    /**
     * Noon of the day, or for today a minute ago.
     */
    private static long timeDaysAgo(int days) {
        if (days == 0) {
            return System.currentTimeMillis() - 60000;
        }
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_YEAR, -days);
        day.set(Calendar.HOUR_OF_DAY, 12);
        return day.getTimeInMillis();
    }

    private static void show(Activity activity, int step, String what) throws Exception {
        System.out.println("== " + step + ": " + what);
        for (String text : AppHost.texts(activity)) {
            System.out.println("   " + text);
        }
        // Requests the step sent run on their own threads: give them a moment to arrive.
        Thread.sleep(300);
        AppHost.settle();
        System.out.println("   (app's server has recorded " + AppHost.server.getReceived() + ")");
        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(activity.getWindow(), bitmap, result -> { }, new Handler(Looper.getMainLooper()));
        shadowOf(Looper.getMainLooper()).idle();
        FileOutputStream out = new FileOutputStream("target/start-" + step + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
