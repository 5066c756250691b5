package com.garrovo.ocdairpods;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PodsServiceStarter extends BroadcastReceiver {
    /**
     * Plain startService; with target SDK 25, Android 8 and later allow it from the background too.
     */
    public static final void startPodsService(Context context) {
        Intent intent = new Intent(context, PodsService.class);
        context.startService(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        startPodsService(context);
    }
}
