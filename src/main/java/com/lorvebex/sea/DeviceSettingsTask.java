/*
 * Collects device security settings in the background and, when certain of them are on, reports
 * them all as an encoded JSON payload. doBackground reads USB debugging, unknown sources,
 * developer options, mock location and whether the device is plugged in over USB. It builds an
 * EntryReport with one entry per setting plus base info, then serializes it with the app key and
 * an optionList array and encodes it with SafeUtils.encryptDesBase64. onSuccess forwards a
 * non-empty result to the shared ReportManager as report type 31, and errors are ignored.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.provider.Settings;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import org.xutils.common.task.AbsTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交设备安全设置：USB 调试、开发者选项、未知来源、允许模拟位置、USB 接入
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class DeviceSettingsTask extends AbsTask<String> {

    @Override
    public String doBackground() {
        Context context = WxgzHelper.getInstance().getContext();
        if (context == null) return null;

        // Missing values default to 0, which these checks read as off.
        boolean usbDebuggingOpen = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.ADB_ENABLED, 0) > 0;

        boolean openUnknownResources = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.INSTALL_NON_MARKET_APPS, 0) > 0;

        boolean developerOptionsOpen = Settings.Secure.getInt(context.getContentResolver(),
                Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) > 0;

        boolean isMockLocation = DeviceInfo.isMockLocationEnabled(context);

        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // Reads EXTRA_PLUGGED from the sticky battery broadcast; with no broadcast, -1 never
        // equals BATTERY_PLUGGED_USB, so USB reads as not connected.
        int status = batteryStatus != null ? batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1) : -1;
        boolean isUSBOpen = status == BatteryManager.BATTERY_PLUGGED_USB;

        // Unknown sources alone does not start a report; only USB debugging, mock location, a USB
        // connection or developer options do.
        if (!usbDebuggingOpen && !isMockLocation && !isUSBOpen && !developerOptionsOpen) {
            return null;
        }

        EntryReport model = new EntryReport();

        EntryReport.Entry usbDebugger = new EntryReport.Entry();
        usbDebugger.key = "USB调试";
        // Each state is encoded as "1" for on and "2" for off, and all five entries are sent once
        // any trigger is on.
        usbDebugger.value = usbDebuggingOpen ? "1" : "2";
        model.entries.add(usbDebugger);

        EntryReport.Entry developerOptions = new EntryReport.Entry();
        developerOptions.key = "开发者选项";
        developerOptions.value = developerOptionsOpen ? "1" : "2";
        model.entries.add(developerOptions);

        EntryReport.Entry unknownResources = new EntryReport.Entry();
        unknownResources.key = "未知来源";
        unknownResources.value = openUnknownResources ? "1" : "2";
        model.entries.add(unknownResources);

        EntryReport.Entry mockLocation = new EntryReport.Entry();
        mockLocation.key = "允许模拟位置";
        mockLocation.value = isMockLocation ? "1" : "2";
        model.entries.add(mockLocation);

        EntryReport.Entry usbConnection = new EntryReport.Entry();
        usbConnection.key = "USB连接";
        usbConnection.value = isUSBOpen ? "1" : "2";
        model.entries.add(usbConnection);

        SafeUtils.fillBaseInfo(context, model, null);

        String appKey = WxgzHelper.getInstance().getAppkey();

        JSONObject json = new JSONObject();
        try {
            json.put("appKey", appKey != null ? appKey : "");
            SafeUtils.putBaseFields(json, model);

            JSONArray optionListArray = new JSONArray();
            if (!model.entries.isEmpty()) {
                for (int i = 0, size = model.entries.size(); i < size; i++) {
                    EntryReport.Entry item = model.entries.get(i);
                    JSONObject obj = new JSONObject();
                    obj.put("name", item.key != null ? item.key : "");
                    obj.put("state", item.value != null ? item.value : "");
                    optionListArray.put(obj);
                }
            }
            json.put("optionList", optionListArray);
        } catch (JSONException ignore) { }

        String jsonRes = json.toString();
        return jsonRes != null ? SafeUtils.encryptDesBase64(jsonRes) : null;
    }

    @Override
    public void onSuccess(String result) {
        // doBackground returns null when the context is missing or no triggering setting is on, so
        // nothing is sent then.
        if (!TextUtils.isEmpty(result)) {
            ReportManager.Holder.INSTANCE.sendReport(31, result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) { }
}
