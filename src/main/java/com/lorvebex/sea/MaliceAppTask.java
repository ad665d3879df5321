/*
 * Check 45 reads the maliceApps package list from the server config and looks up each package with
 * ApkInfoReader. For each one found, it records the name, version and signature. It flags a risk
 * only if at least one is found.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 恶意应用检测：已安装服务器配置 maliceApps 中的应用
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class MaliceAppTask extends CheckTask {
    public MaliceAppTask() {
        super(45, "恶意应用", "恶意应用风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        JSONArray packages = WxgzHelper.getInstance().getConfig().optJSONArray("maliceApps");
        JSONArray apps = new JSONArray();
        // A missing maliceApps array yields null and no lookups, so the check passes.
        for (int i = 0; packages != null && i < packages.length(); i++) {
            ApkInfoReader.ApkInfo info = ApkInfoReader.read(context, packages.getString(i));
            if (info != null) {
                apps.put(new JSONObject().put("packageName", info.packageName).put("appName", info.appName)
                        .put("version", info.versionName == null ? "" : info.versionName)
                        .put("signature", info.signature));
            }
        }
        if (apps.length() == 0) {
            return false;
        }
        found.put("apps", apps);
        return true;
    }
}
