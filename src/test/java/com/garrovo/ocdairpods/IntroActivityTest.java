/*
 * Checks IntroActivity's two paths. With nothing granted, the allow button requests coarse
 * location and opens the screen that asks to ignore battery optimizations for this package. With
 * both granted by Launch.phone, the activity finishes itself and starts MainActivity.
 */
package com.garrovo.ocdairpods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {
    @Test
    public void allowAsksForLocationAndTheExemption() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        controller.get().findViewById(R.id.allowBtn).performClick();
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
        Intent exemption = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, exemption.getAction());
        // The exemption screen takes the package as a "package:" data URI, which is how it knows
        // which app to exempt.
        assertEquals("package:" + app.getPackageName(), exemption.getDataString());
        controller.pause().stop().destroy();
    }

    @Test
    public void withBothHeldOpensTheMainScreen() throws InterruptedException {
        Application app = Launch.phone();
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class).setup();
        // Polls up to 100 times at 20 ms, about 2 s in all, so the test still passes if finishing
        // happens after setup returns.
        for (int i = 0; i < 100 && !controller.get().isFinishing(); i++) {
            Thread.sleep(20);
        }
        assertTrue(controller.get().isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        controller.pause().stop().destroy();
    }
}
