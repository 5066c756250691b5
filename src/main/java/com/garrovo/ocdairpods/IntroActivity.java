/*
 * Holds the user on an intro screen until the app has coarse location permission and is exempt
 * from battery optimizations, then moves on to MainActivity. The button asks for the permission
 * and, when needed, opens the system screen for the exemption. A timer checks both conditions
 * every 100 ms on its own thread. Once both hold, it cancels itself, starts MainActivity and
 * finishes. The timer field is shared by onCreate, the polling task and onDestroy, which cancels
 * it so polling stops when the screen is torn down.
 */
package com.garrovo.ocdairpods;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Timer;
import java.util.TimerTask;

public class IntroActivity extends AppCompatActivity {
    private Timer timer;

    private Boolean isDarkMode(Context context) {
        // Masks uiMode down to its night bits so other mode flags don't affect the comparison.
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Recreating reruns onCreate, so the theme is chosen again for the new night setting.
        recreate();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, or the layout inflates with the default
        // theme.
        setTheme(isDarkMode(this) ?  R.style.main_theme_dark :R.style.main_theme_light);
        setContentView(R.layout.activity_intro);
        Button allowBtn = findViewById(R.id.allowBtn);
        allowBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No result callback handles request code 1; the polling timer notices when the
                // permission is granted.
                requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
                PowerManager pm;
                try {
                    pm = getSystemService(PowerManager.class);
                    if (pm != null) {
                        if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                            Intent intent = new Intent();
                            String packageName = getPackageName();

                            intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                            intent.setData(Uri.parse("package:" + packageName));
                            startActivity(intent);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        });
        timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                boolean pass = true;
                PowerManager pm;
                try {
                    pm = getSystemService(PowerManager.class);
                    // If PowerManager is null or throws, this check leaves pass true, and only the
                    // location permission gates the move on.
                    if (pm != null) {
                        if (!pm.isIgnoringBatteryOptimizations(getPackageName())) {
                            pass = false;
                        }
                    }
                } catch (Throwable ignored) {
                }
                if (androidx.core.content.ContextCompat.checkSelfPermission(IntroActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    pass = false;
                }
                if (pass) {
                    // Cancelling first stops later runs from launching MainActivity again.
                    timer.cancel();
                    Intent intent = new Intent(IntroActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            }
        }, 0, 100);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate failed before the timer was created.
        if (timer != null) {
            timer.cancel();
        }
    }
}
