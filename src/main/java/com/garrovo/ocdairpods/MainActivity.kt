/*
 * Shows the settings screen. On creation it picks a light or dark theme and checks for Bluetooth
 * LE support, showing an error view if it is missing. It then either hands off to IntroActivity,
 * when location permission or the battery-optimization exemption is missing, or starts the pods
 * service. Three checkboxes are loaded from and saved to the preferences file "airpodsS" under
 * goneIcon, goneNotify and autoPause. onCreate reads these keys and onCheckedChanged writes them.
 */
package com.garrovo.ocdairpods

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Bundle
import android.os.PowerManager
import android.view.View
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.CompoundButton.OnCheckedChangeListener
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class MainActivity : AppCompatActivity(), OnCheckedChangeListener {
    /**
     * Masks uiMode down to its night bits, so the other bits packed into the mode do not affect
     * the comparison.
     */
    fun isNightMode(context: Context): Boolean {
        val flag = context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK
        return flag == Configuration.UI_MODE_NIGHT_YES
    }

    // Collapses the notification shade through the hidden StatusBarManager API
    fun collapseStatusBar() {
        try {
            val statusBarServices =
                getSystemService("statusbar")!!
            val statusBarManager =
                statusBarServices.javaClass
            // Reflection looks up collapsePanels on the runtime class of the service object. Any
            // failure, including a null service hitting the !!, is caught and only logged.
            val collapse = statusBarManager.getMethod("collapsePanels")
            collapse.invoke(statusBarServices)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The view that fired is matched against each checkbox looked up by ID; a view matching none
     * of them writes nothing.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, checked: Boolean) {
        val sharedPreferences = getSharedPreferences(
            "airpodsS",
            MODE_MULTI_PROCESS
        )
        if (buttonView == findViewById<View>(R.id.gone_icon)) {
            // Checked disables this activity's own component and unchecked enables it again;
            // DONT_KILL_APP keeps the running process alive through the change.
            if (checked) packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            ) else packageManager.setComponentEnabledSetting(
                componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            // commit writes synchronously, so the value is stored before the handler returns.
            sharedPreferences.edit().putBoolean("goneIcon", checked).commit()
        } else if (buttonView == findViewById<View>(R.id.gone_notify)) {
            sharedPreferences.edit().putBoolean("goneNotify", checked).commit()
        } else if (buttonView == findViewById<View>(R.id.auto_pause_music)) {
            sharedPreferences.edit().putBoolean("autoPause", checked).commit()
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Recreating runs onCreate again, which rereads the night mode and applies the matching
        // theme.
        recreate()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(if (isNightMode(this)) R.style.main_theme_dark else R.style.main_theme_light)
        setContentView(R.layout.activity_main)
        val bluetoothAdapter: BluetoothAdapter? =
            (getSystemService(BLUETOOTH_SERVICE) as BluetoothManager).adapter
        // && binds tighter than ||, so a missing scanner counts only while the adapter is enabled.
        // A present but disabled adapter passes whenever the device reports the LE feature.
        if (bluetoothAdapter == null || bluetoothAdapter.isEnabled && bluetoothAdapter.bluetoothLeScanner == null || !packageManager.hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH_LE
            )
        ) {
            findViewById<View>(R.id.ble_error).visibility = View.VISIBLE
            return
        }
        // Starts true so that a missing PowerManager or a thrown call does not, on its own, send
        // the user to the intro screen.
        var batteryOptDisabled = true
        try {
            batteryOptDisabled = getSystemService(
                PowerManager::class.java
            )!!
                .isIgnoringBatteryOptimizations(packageName)
        } catch (ignored: Throwable) {
        }
        // Both checks must pass: granted location with battery optimization still active gives
        // false and opens IntroActivity.
        val permissionGranted = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED && batteryOptDisabled
        if (!permissionGranted) {
            startActivity(Intent(this, IntroActivity::class.java))
            finish()
        } else PodsServiceStarter.startPodsService(applicationContext)
        val sharedPreferences = getSharedPreferences(
            "airpodsS",
            MODE_MULTI_PROCESS
        )
        findViewById<CheckBox>(R.id.gone_icon).isChecked = sharedPreferences.getBoolean("goneIcon", false)
        findViewById<CheckBox>(R.id.gone_notify).isChecked = sharedPreferences.getBoolean("goneNotify", false)
        findViewById<CheckBox>(R.id.auto_pause_music).isChecked = sharedPreferences.getBoolean("autoPause", false)
        // Listeners are attached only after the saved states are restored, so restoring does not
        // fire onCheckedChanged and rewrite the preferences or toggle the component.
        findViewById<CheckBox>(R.id.gone_icon).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.gone_notify).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.auto_pause_music).setOnCheckedChangeListener(this)
        collapseStatusBar()
    }
}
