/*
 * Returns the host application's versionCode by delegating to NetworkUtils.getAppVersionCode with
 * the given context.
 */
package com.baidu.security.avp.api.util;

import android.content.Context;

import com.baidu.security.util.NetworkUtils;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 宿主应用的 versionCode
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HostVersion {
    public static int getVersionCode(Context context) {
        return NetworkUtils.getAppVersionCode(context);
    }
}
