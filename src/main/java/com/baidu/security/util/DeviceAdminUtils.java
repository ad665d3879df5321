/*
 * Finds, among the device admin components active on the device, the first one whose package name
 * equals the given one. It returns null when no admin is active or none matches.
 */
package com.baidu.security.util;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.baidu.security.config.SdkConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class DeviceAdminUtils {

    private static final boolean DEBUG = SdkConfig.debugEnabled;

    /**
     * 在已激活的设备管理器列表中查找指定包名的设备管理器
     *
     * @param context     上下文
     * @param packageName 包名
     * @return 第一个匹配的设备管理器，找不到返回 null
     */
    public static ComponentName findActiveAdmin(Context context, String packageName) {
        DevicePolicyManager mgr = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> admins = mgr.getActiveAdmins();
        // getActiveAdmins can return null when no admin is active, so a null list and an empty
        // list both end in null.
        if (admins == null || admins.isEmpty()) {
            return null;
        }

        for (ComponentName admin : admins) {
            if (packageName.equals(admin.getPackageName())) {
                return admin;
            }
        }
        return null;
    }

}
