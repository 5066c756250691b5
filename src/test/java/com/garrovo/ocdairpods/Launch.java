/*
 * Runs the app end to end with Robolectric as the phone. phone() sets up the device state the app
 * checks for. run() opens MainActivity, starts the PodsService that MainActivity asked for and
 * hands its scan callback each advert. It then prints the checkboxes, the notification text and
 * the tile label.
 */
package com.garrovo.ocdairpods;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.service.quicksettings.Tile;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HexFormat;

/**
 * The start, with Robolectric as the phone: does the phone's part, hands PodsService's scan
 * callback each advert in -Dadverts= (see README; a sample when none) and prints what the screen,
 * the notification and the Quick Settings tile show.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Grants coarse location and the battery exemption and turns Bluetooth LE on. */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // With Bluetooth enabled, the adapter hands out an LE scanner; PodsService starts no scan
        // without one.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return app;
    }

    /** Hands every registered scan callback one advert whose manufacturer data is the given hex. */
    static void advert(String hex) {
        // Prepends a length byte and AD type 0xff (manufacturer-specific data), so the given hex
        // starts with the little-endian company id that getManufacturerSpecificData looks up.
        byte[] data = HexFormat.of().parseHex("00ff" + hex);
        // The length byte counts the type byte and payload but not itself. The 29-byte sample
        // becomes 31 bytes, with a length of 30.
        data[0] = (byte) (data.length - 1);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // PodsService reads only the scan record; the device, signal strength and timestamp do not
        // change what it does.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(data), -50, 0);
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, result);
        }
    }

    @Test
    public void run() {
        Application app = phone();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        for (int id : new int[]{R.id.gone_icon, R.id.gone_notify, R.id.auto_pause_music}) {
            CheckBox box = main.findViewById(id);
            System.out.println("Screen: [" + (box.isChecked() ? "x] " : " ] ") + box.getText());
        }
        // Builds the service from the intent MainActivity started, so this fails if MainActivity
        // started none. startCommand is what registers the scan callback.
        Robolectric.buildService(PodsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String adverts = System.getProperty("adverts", "");
        // The sample's status 0x2b sets 0x20 and both ear bits, with levels 0x98 and case 0xf7. It
        // therefore shows left 80%, right 90% and case 70%, with two pods in ear.
        for (String hex : (adverts.isEmpty() ? "4c000719010e202b98f7" + "00".repeat(19) : adverts).split(",")) {
            advert(hex.trim());
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TEXT));
        }
        TitleService tile = Robolectric.buildService(TitleService.class).create().get();
        tile.onStartListening();
        System.out.println("Tile: " + tile.getQsTile().getLabel() + (tile.getQsTile().getState() == Tile.STATE_ACTIVE ? " (active)" : " (inactive)"));
    }
}
