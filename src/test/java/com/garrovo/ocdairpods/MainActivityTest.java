/*
 * Covers MainActivity's launch checks and its settings screen. Without Bluetooth LE it shows an
 * error and starts nothing. Without coarse location or the battery exemption it opens
 * IntroActivity and finishes. Otherwise it starts PodsService, shows the "airpodsS" settings in
 * three checkboxes, stores each click, and picks its theme from night mode.
 */
package com.garrovo.ocdairpods;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void withoutBluetoothLeShowsTheError() {
        Application app = Launch.phone();
        // Turns off only the LE feature that Launch.phone enabled, so the missing feature is the
        // one difference from a good launch.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ble_error).getVisibility());
        // Null from both queues means neither a service nor an activity was started.
        assertEquals(null, shadowOf(app).getNextStartedService());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void withoutLocationOrExemptionOpensTheIntro() {
        Application app = Launch.phone();
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Location is granted back and the exemption revoked instead. This shows that either
        // missing grant on its own opens the intro.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        Robolectric.setupActivity(MainActivity.class);
        assertEquals(IntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startsTheServiceAndRestoresAndStoresTheSettings() {
        Application app = Launch.phone();
        // Stored before the activity is created, so the checked notify box below proves the
        // setting is read at start.
        app.getSharedPreferences("airpodsS", 0).edit().putBoolean("goneNotify", true).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(PodsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // No night qualifier is set yet, so the light theme is the expected one.
        assertEquals(R.style.main_theme_light, (int) shadowOf(main).callGetThemeResId());
        CheckBox icon = main.findViewById(R.id.gone_icon);
        CheckBox notify = main.findViewById(R.id.gone_notify);
        CheckBox pause = main.findViewById(R.id.auto_pause_music);
        assertEquals(false, icon.isChecked());
        assertEquals(true, notify.isChecked());
        assertEquals(false, pause.isChecked());

        icon.performClick();
        notify.performClick();
        pause.performClick();
        // Checking the gone-icon box disables MainActivity's own component; unchecking it at the
        // end enables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                app.getPackageManager().getComponentEnabledSetting(main.getComponentName()));
        SharedPreferences settings = app.getSharedPreferences("airpodsS", 0);
        // Each default is the opposite of the expected value, so a key that was never written
        // fails the assertion.
        assertEquals(true, settings.getBoolean("goneIcon", false));
        assertEquals(false, settings.getBoolean("goneNotify", true));
        assertEquals(true, settings.getBoolean("autoPause", false));
        icon.performClick();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(main.getComponentName()));
    }

    @Test
    public void turningNightModeOnRecreatesWithTheDarkTheme() {
        Launch.phone();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        RuntimeEnvironment.setQualifiers("+night");
        controller.configurationChange();
        // Runs the work that the configuration change queued on the main looper before the theme
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.style.main_theme_dark, (int) shadowOf(controller.get()).callGetThemeResId());
    }
}
