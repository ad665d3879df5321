/*
 * Returns the SDK's per-install device id. The first call makes a random UUID, removes its dashes,
 * upper-cases it and saves it in private SharedPreferences. Later calls read back the same value.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.SharedPreferences;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.Locale;
import java.util.UUID;

/**
 * SDK 设备 id：首次生成后保存，之后一直使用同一个
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SdkDeviceIdStore {
    private static final String PREFS = "wxgz_sdk";
    private static final String KEY_SDK_DEVICE_ID = "sdk_device_id";

    public static synchronized String getSdkDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_SDK_DEVICE_ID, "");
        if (id.isEmpty()) {
            // This gives 32 upper-case hex characters. An empty stored value also leads here and
            // is replaced.
            id = UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.US);
            prefs.edit().putString(KEY_SDK_DEVICE_ID, id).apply();
        }
        return id;
    }
}
