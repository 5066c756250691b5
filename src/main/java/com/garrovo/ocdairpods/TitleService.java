/*
 * Runs a Quick Settings tile that shows battery text for the left pod, right pod and case, read
 * from the "airpodsP" shared preferences. While the tile is listening, it is registered as a
 * preference listener, so each change rebuilds the label and state. It unregisters when listening
 * stops. prefs is first assigned in onStartListening, so refreshTile and buildTileLabel depend on
 * that having run. A click opens MainActivity and shows a toast if the launch throws.
 */
package com.garrovo.ocdairpods;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;
import android.widget.Toast;

public final class TitleService extends TileService implements SharedPreferences.OnSharedPreferenceChangeListener {
    private SharedPreferences prefs;

    public final void refreshTile() {
        Tile tile = getQsTile();
        tile.setLabel(buildTileLabel());

        // Inactive only when the label is exactly the placeholder that buildTileLabel returns when
        // no part is connected.
        tile.setState(tile.getLabel().equals("未连接") ? Tile.STATE_INACTIVE : Tile.STATE_ACTIVE);
        tile.updateTile();
    }

    private final String buildTileLabel() {
        String left;
        String right;
        String casePod;
        boolean leftStatus = this.prefs.getBoolean("leftConn", false);
        boolean rightStatus = this.prefs.getBoolean("rightConn", false);
        boolean caseStatus = this.prefs.getBoolean("caseConn", false);
        // A disconnected part shows "·" even when a stored value exists. A connected part with no
        // stored value also falls back to "·".
        if (leftStatus) {
            left = this.prefs.getString("leftPod", "·");
        } else {
            left = "·";
        }
        if (rightStatus) {
            right = this.prefs.getString("rightPod", "·");
        } else {
            right = "·";
        }
        if (caseStatus) {
            casePod = this.prefs.getString("casePod", "·");
        } else {
            casePod = "·";
        }
        String string = getString(R.string.tile_battery, left, right, casePod);
        // Example: only the left pod is connected with "80", so the resource is formatted with
        // "80", "·", "·" and every "%" is stripped. With nothing connected, the formatted text is
        // dropped for the fixed placeholder.
        return (leftStatus || rightStatus || caseStatus) ? string.replace("%", "") : "未连接";
    }

    @Override
    public void onClick() {
        super.onClick();
        try {
            Intent t = new Intent(this, MainActivity.class);
            // NEW_TASK is needed because the activity is started from a service context, not an
            // activity.
            t.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(t);
        } catch (Exception ignored) {
            // 隐藏图标后无法启动应用
            Toast.makeText(this, "隐藏图标后无法打开", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        refreshTile();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        // MODE_MULTI_PROCESS makes the preferences reload values written by other processes.
        prefs = getSharedPreferences("airpodsP", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        prefs.registerOnSharedPreferenceChangeListener(this);
        refreshTile();
    }

    @Override
    public void onStopListening() {
        super.onStopListening();
        prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }
}
