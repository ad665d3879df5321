/*
 * Builds the JSON object of device and app fields that report requests share. It reads the
 * application Context, Build, the host package's version via NetworkUtils and the SDK version via
 * AvpSdkPreference. String fields are never null; missing values are written as empty strings,
 * while api_level and version_code go in as numbers.
 */
package com.baidu.security.util;

import android.content.Context;
import android.os.Build;

import com.baidu.security.avp.api.pref.AvpSdkPreference;
import com.baidu.security.core.AppContext;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上报请求中公共的设备与应用信息
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class CommonParams {

    private CommonParams() {
    }

    /**
     * 公共参数：机型、品牌、系统版本、应用包名及版本、sdk版本
     *
     * @return 没有Context时返回null
     */
    public static JSONObject getCommonParams() {
        Context context = AppContext.getContext();
        if (context == null) {
            return null;
        }
        JSONObject params = new JSONObject();
        try {
            params.put("model", nonNull(Build.MODEL));
            params.put("brand", nonNull(Build.BRAND));
            params.put("manufacturer", nonNull(Build.MANUFACTURER));
            params.put("os_version", nonNull(Build.VERSION.RELEASE));
            params.put("api_level", Build.VERSION.SDK_INT);
            params.put("package_name", nonNull(context.getPackageName()));
            params.put("version_name", NetworkUtils.getAppVersionName(context));
            params.put("version_code", NetworkUtils.getAppVersionCode(context));

            AvpSdkPreference pref = new AvpSdkPreference(context);
            params.put("sdk_version", nonNull(pref.getSdkVName()));
            params.put("sdk_version_code", pref.getSdkVCode());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return params;
    }

    private static String nonNull(String s) {
        return s == null ? "" : s;
    }
}
