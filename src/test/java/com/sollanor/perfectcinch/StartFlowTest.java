package com.sollanor.perfectcinch;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    @Test
    public void newUserConnectsStartsTrialAndSeesPages() throws Exception {
        Activity activity = AppHost.launch();
        System.out.println(AppHost.texts(activity));
        AppHost.tap(activity, "CONNECT GOOGLE FIT");
        System.out.println(AppHost.texts(activity));
        AppHost.tap(activity, "START FREE TRIAL");
        System.out.println(AppHost.texts(activity));
        assertTrue(AppHost.texts(activity).contains("STEPS"));
    }
}
