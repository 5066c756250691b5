package com.garrovo.ocdairpods;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.service.quicksettings.Tile;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HexFormat;

/**
 * The start: Robolectric plays the phone, and this class does the phone's part. It grants what the
 * intro screen asks for, turns Bluetooth LE on, launches MainActivity as the launcher does, runs the
 * PodsService that it started, hands its scan callback each advert in -Dadverts= (hex of the
 * manufacturer data, Apple's company id 4c00 first, comma-separated; a sample when none), opens the
 * Quick Settings tile and prints what the screen, the notification and the tile show.
 * Run: mvn -B -ntp test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /** Left pod primary at 80%, right at 90%, case at 70%, both pods in an ear. */
    static final String SAMPLE = "4c000719010e202b98f7" + "00".repeat(19);

    /** Grants coarse location and the battery exemption and turns Bluetooth LE on. */
    static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        return app;
    }

    static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    /** Hands every registered scan callback one advert whose manufacturer data is the given hex. */
    static void advert(String hex) {
        byte[] data = HexFormat.of().parseHex(hex);
        byte[] record = new byte[data.length + 2];
        record[0] = (byte) (data.length + 1);
        record[1] = (byte) 0xFF;
        System.arraycopy(data, 0, record, 2, data.length);
        ScanResult result = new ScanResult(adapter().getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), -50, 0);
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(0, result);
        }
    }

    @Test
    public void run() {
        Application app = phone();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        System.out.println("Screen:");
        for (int id : new int[]{R.id.gone_icon, R.id.gone_notify, R.id.auto_pause_music}) {
            CheckBox box = main.findViewById(id);
            System.out.println((box.isChecked() ? "  [x] " : "  [ ] ") + box.getText());
        }
        TextView error = main.findViewById(R.id.ble_error);
        if (error.isShown()) {
            System.out.println("  " + error.getText());
        }
        Robolectric.buildService(PodsService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        String given = System.getProperty("adverts", "");
        for (String hex : (given.isEmpty() ? SAMPLE : given).split(",")) {
            advert(hex.trim());
        }
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("Notification: " + notification.extras.get(Notification.EXTRA_TITLE) + ": "
                    + notification.extras.get(Notification.EXTRA_TEXT));
        }
        TitleService tile = Robolectric.buildService(TitleService.class).create().get();
        tile.onStartListening();
        System.out.println("Tile: " + tile.getQsTile().getLabel()
                + (tile.getQsTile().getState() == Tile.STATE_ACTIVE ? " (active)" : " (inactive)"));
    }
}
