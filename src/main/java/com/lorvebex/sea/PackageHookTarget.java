/*
 * Hook table for PackageManager. Calls to five methods that read installed packages and app info
 * are reported under the category appList and then run normally.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Method;

/**
 * PackageManager 的敏感方法：读取已安装应用列表与应用信息
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class PackageHookTarget extends HookBase {
    public PackageHookTarget(Context context) {
        super(context);
    }

    @Override
    public void registerHooks() {
        watch("getInstalledPackages", "getInstalledApplications", "getPackageInfo", "getApplicationInfo",
                "queryIntentActivities");
    }

    @Override
    public String getHookName(Method method) {
        return "appList";
    }
}
