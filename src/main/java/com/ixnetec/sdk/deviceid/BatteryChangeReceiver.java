/*
 * Broadcast receiver that reads the status and level extras from a battery-change intent, with
 * each defaulting to zero when the extra is absent.
 */
package com.ixnetec.sdk.deviceid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class BatteryChangeReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // battery status and level are read but not used
        intent.getIntExtra("status", 0);
        intent.getIntExtra("level", 0);
    }
}
