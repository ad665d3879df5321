/*
 * Check task that always reports: detect returns true without looking at the context and records a
 * fixed attack type and file name.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 原生引擎发现 Xposed 等 Hook 框架时的应用攻击上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AttackReportTask extends CheckTask {
    public AttackReportTask() {
        super(20, "Hook 框架", "应用攻击风险");
    }

    @Override
    protected boolean detect(android.content.Context context) throws JSONException {
        // found is a single field, so a repeated detect overwrites the same two keys instead of
        // adding new ones.
        found.put("attackType", "5").put("attackFileName", "XposedBridge");
        return true;
    }
}
