/*
 * Check 43 flags the device when its OS version is below minOsVersion from the server config,
 * which defaults to 7.0. It records both versions.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.Build;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 系统版本过低检测；最低版本取自服务器配置 minOsVersion
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class LowOsTask extends CheckTask {
    public LowOsTask() {
        super(43, "系统版本", "系统版本过低风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        // The default applies only when the config has no minOsVersion key.
        String min = WxgzHelper.getInstance().getConfig().optString("minOsVersion", "7.0");
        if (!DeviceInfo.isOsVersionBelow(min)) {
            return false;
        }
        found.put("osVersion", Build.VERSION.RELEASE).put("minOsVersion", min);
        return true;
    }
}
