package com.baidu.security.avp.api.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 宿主应用的 versionCode
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HostVersion {
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
