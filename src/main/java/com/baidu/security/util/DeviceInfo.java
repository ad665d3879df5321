/*
 * Collects device identifiers and build properties as strings, using an empty string when a value
 * cannot be read. getCarrier maps a prefix of getImsi's value to a short code. getEncodedDeviceId
 * joins getImei and getAndroidId, masks the bytes and hashes them with Md5Utils.md5Hex.
 */
package com.baidu.security.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class DeviceInfo {

    public static String getAndroidId(Context context) {
        try {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null or empty setting, like any exception from the resolver, falls through to the
            // empty string.
            if (!TextUtils.isEmpty(id)) {
                return id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getImei(Context context) {
        return "";
    }

    public static String getImsi(Context context) {
        return "";
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getReleaseVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getDisplayVersion() {
        return Build.DISPLAY;
    }

    public static String getCarrier(Context context) {
        String carrier = "";
        String operator = getImsi(context);
        if (TextUtils.isEmpty(operator)) {
            return "";
        }
        // Prefixes are checked in this order: "46002..." yields "CM", and a non-empty value with
        // no known prefix yields "".
        if (operator.startsWith("46000") || operator.startsWith("46002")) {
            carrier = "CM";
        } else if (operator.startsWith("46001")) {
            carrier = "CU";
        } else if (operator.startsWith("46003")) {
            carrier = "CT";
        }
        return carrier;
    }

    // "imei:androidId", each byte XOR-masked, then MD5 hex
    public static String getEncodedDeviceId(Context context) {
        String imei = getImei(context);
        String androidId = getAndroidId(context);

        // The colon keeps the input at least one byte long, so md5Hex, which returns null for
        // empty input, always has bytes to hash.
        String deviceId = imei + ":" + androidId;

        byte[] bytes = deviceId.getBytes();
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] ^= 0xF6;
        }

        return Md5Utils.md5Hex(bytes);
    }

}
