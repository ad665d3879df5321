/*
 * Keeps the latest engine version string in a private SharedPreferences file named
 * bde_engine_config, opened once in the constructor. Writes go through the compat apply-or-commit
 * helper, and reads fall back to a default the caller supplies.
 */
package com.baidu.security.engine.scan.config;

import android.content.Context;
import android.content.SharedPreferences;

import com.baidu.security.avp.api.util.SharedPrefsCompat;
import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * BDE引擎配置信息管理类
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ConfigStore {
    private SharedPreferences prefs;
    private Context context;

    public ConfigStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("bde_engine_config",
                Context.MODE_PRIVATE);
    }

    /**
     * 保存最新版本号
     *
     * @param version 要保存的bde版本号
     */
    public void saveLatestVersion(String version) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("latest_bde_version", version);
        SharedPrefsCompat.applyOrCommit(editor);
    }

    /**
     * 获取bde引擎的最新版本号
     *
     * @return bde引擎的最新版本号
     */
    public String getLatestVersion(String defaultVersion) {
        // Returns defaultVersion only when no version has been saved under this key yet.
        return prefs.getString("latest_bde_version", defaultVersion);
    }
}
