package com.garrovo.ocdairpods;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.KeyEvent;

/**
 * Scans Bluetooth LE for the AirPods' proximity-pairing advert, writes the battery levels to the
 * "airpodsP" prefs that TitleService reads, shows them in a notification and pauses the music
 * when a pod leaves an ear. Settings come from the "airpodsS" prefs that MainActivity writes.
 */
public class PodsService extends Service {
    private static final int APPLE = 76;
    private static final int NOTIFICATION_ID = 1;
    private static final long TIMEOUT_MS = 10000;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothLeScanner scanner;
    private int inEar;

    private final Runnable disconnect = new Runnable() {
        @Override
        public void run() {
            update(null, null, null);
        }
    };

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE);
            // Only the 27-byte proximity-pairing message (type 0x07) carries the levels.
            if (data == null || data.length != 27 || data[0] != 0x07) {
                return;
            }
            handler.removeCallbacks(disconnect);
            handler.postDelayed(disconnect, TIMEOUT_MS);
            // Status bit 0x20: the left pod is the primary one, whose level is byte 6's low nibble.
            boolean leftPrimary = (data[5] & 0x20) != 0;
            String primary = level(data[6] & 0x0F);
            String other = level((data[6] >> 4) & 0x0F);
            int pods = ((data[5] & 0x02) != 0 ? 1 : 0) + ((data[5] & 0x08) != 0 ? 1 : 0);
            SharedPreferences settings = getSharedPreferences("airpodsS", MODE_MULTI_PROCESS);
            if (settings.getBoolean("autoPause", false) && pods < inEar) {
                AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
                audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
                audio.dispatchMediaKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PAUSE));
            }
            inEar = pods;
            update(leftPrimary ? primary : other, leftPrimary ? other : primary, level(data[7] & 0x0F));
        }
    };

    /** A nibble of 0 to 10 is 0% to 100%; any other (15 = unknown) is null, not connected. */
    private static String level(int nibble) {
        return nibble <= 10 ? nibble * 10 + "%" : null;
    }

    /** Stores the three levels (null: not connected) and shows or removes the notification. */
    private void update(String left, String right, String casePod) {
        SharedPreferences.Editor editor = getSharedPreferences("airpodsP", MODE_MULTI_PROCESS).edit();
        // A null level removes that part's stored text; the flags say what TitleService shows.
        editor.putBoolean("leftConn", left != null).putBoolean("rightConn", right != null)
                .putBoolean("caseConn", casePod != null).putString("leftPod", left)
                .putString("rightPod", right).putString("casePod", casePod).commit();
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        boolean goneNotify = getSharedPreferences("airpodsS", MODE_MULTI_PROCESS).getBoolean("goneNotify", false);
        if (goneNotify || left == null && right == null && casePod == null) {
            manager.cancel(NOTIFICATION_ID);
            return;
        }
        String text = getString(R.string.tile_battery, left == null ? "·" : left,
                right == null ? "·" : right, casePod == null ? "·" : casePod);
        manager.notify(NOTIFICATION_ID, new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        update(null, null, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (scanner == null) {
            // Null while Bluetooth is off: nothing is scanned until the next start.
            scanner = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(callback);
            }
        }
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        handler.removeCallbacks(disconnect);
        if (scanner != null) {
            scanner.stopScan(callback);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
