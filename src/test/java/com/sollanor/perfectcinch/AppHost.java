package com.sollanor.perfectcinch;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.sollanor.perfectcinch.helpers.CalculationHelper;
import com.sollanor.perfectcinch.helpers.ImageHelper;
import com.sollanor.perfectcinch.helpers.PreferenceReader;
import com.sollanor.perfectcinch.ui.FrostedImageView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.Callable;

import standin.AppServer;
import standin.Billing;
import standin.PinsServer;
import standin.Watch;

import static org.robolectric.Shadows.shadowOf;

/**
 * Android's part under Robolectric: starts the launcher activity and the started services the way
 * the system would, and runs the replacements of the pins service and the app's server on this
 * machine, with the app's settings pointed at them.
 */
public class AppHost {
    public static PinsServer pins;
    public static AppServer server;

    /**
     * A new app process. Robolectric makes a new Application for each test but keeps the statics
     * of the app's and the support library's singletons, which belong to one process.
     */
    public static void reset() throws Exception {
        if (PreferenceReader.getInstance() != null) {
            PreferenceManager.getDefaultSharedPreferences(app()).unregisterOnSharedPreferenceChangeListener(PreferenceReader.getInstance());
        }
        for (Class<?> singleton : new Class<?>[] {PreferenceReader.class, CalculationHelper.class, ImageHelper.class,
                LocalBroadcastManager.class}) {
            setStatic(singleton, "mInstance", null);
        }
        setStatic(FrostedImageView.class, "mBitmap", null);
        ((Queue<?>) getStatic(Watch.class, "sReadings")).clear();
        Billing.setPurchased(false);
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        if (pins == null) {
            pins = new PinsServer(new File("src/test/resources/pins"));
            server = new AppServer();
        }
        server.getReceived().clear();
        PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putString("pref_pins_url", pins.getBoardUrl())
                .putString("pref_server_url", server.getAddress()).commit();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the launcher activity as the system does, and lets it settle.
     */
    public static Activity launch() throws Exception {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, intent).setup();
        settle();
        return controller.get();
    }

    /**
     * Starts the app as a new user and goes through the welcome screens into the trial.
     */
    public static Activity launchInTrial() throws Exception {
        Activity activity = launch();
        tap(activity, "CONNECT GOOGLE FIT");
        tap(activity, "START FREE TRIAL");
        return activity;
    }

    /**
     * Runs every started service, then the main looper, until nothing is left to do. As on a
     * device, where an IntentService works on its own thread, the services run before the
     * broadcasts they send reach the screen.
     */
    public static void settle() {
        do {
            while (runNextService()) {
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (shadowOf(app()).peekNextStartedService() != null);
    }

    /**
     * Runs the next started service, if any, as the system runs an IntentService.
     */
    public static boolean runNextService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        if (intent == null) {
            return false;
        }
        try {
            IntentService service = (IntentService) Class.forName(intent.getComponent().getClassName()).newInstance();
            Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
            attach.setAccessible(true);
            attach.invoke(service, app());
            Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, intent);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return true;
    }

    /**
     * Hands the local broadcasts sent so far to their receivers, and nothing else.
     */
    public static void deliverBroadcasts() throws Exception {
        Method deliver = LocalBroadcastManager.class.getDeclaredMethod("executePendingBroadcasts");
        deliver.setAccessible(true);
        deliver.invoke(LocalBroadcastManager.getInstance(app()));
    }

    /**
     * Settles until the condition holds, for work on other threads: downloads and server calls.
     */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(25);
            settle();
        }
        if (!condition.call()) {
            throw new AssertionError("Timed out waiting");
        }
    }

    /**
     * The texts that show on the screen, top to bottom.
     */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collectTexts(View view, List<String> texts) {
        if (!view.isShown() || view.getAlpha() <= 0 || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        String text = shownText(view);
        if (text != null && !text.isEmpty()) {
            texts.add(text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Taps the view on the screen that shows the text.
     */
    public static void tap(Activity activity, String text) {
        View view = findText(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("Nothing on the screen reads " + text + ": " + texts(activity));
        }
        view.performClick();
        settle();
    }

    private static View findText(View view, String text) {
        if (!view.isShown() || view.getAlpha() <= 0 || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return null;
        }
        String shown = shownText(view);
        if (text.equals(shown) || (text + " cracked").equals(shown)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What a view shows as text: a text view's text, or the weight drawn on a weight tile and
     * whether it is cracked.
     */
    private static String shownText(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        } else if (view instanceof FrostedImageView) {
            int weight = ((FrostedImageView) view).getWeight();
            return weight + (FrostedImageView.isCracked(weight) ? " cracked" : "");
        }
        return null;
    }

    private static Object getStatic(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
