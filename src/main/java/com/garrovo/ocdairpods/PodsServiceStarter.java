package com.garrovo.ocdairpods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PodsServiceStarter extends BroadcastReceiver {
    /**
     * Plain startService, which Android 8 and later reject while the app is in the background.
     */
    public static final void startPodsService(Context context) {
        Intent intent = new Intent(context, PodsService.class);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
