/*
 * Builds an attack report from a JSON parameter object: the attack type as a string, a fixed set
 * of app and file fields copied from params, and a steps array parsed from the step field. The
 * public constructor uses event id 22, and subclasses pass their own id.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 调试攻击上报（原生类型 2、3）；注入攻击沿用同样的字段
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class DebugAttackTask extends EventTask {
    public final int attackType;
    public final JSONObject params;

    public DebugAttackTask(ReportManager reportManager, int attackType, JSONObject params) {
        this(reportManager, 22, attackType, params);
    }

    protected DebugAttackTask(ReportManager reportManager, int eventId, int attackType, JSONObject params) {
        super(reportManager, eventId);
        this.attackType = attackType;
        this.params = params;
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) throws JSONException {
        json.put("attackType", String.valueOf(attackType));
        for (String key : new String[]{"attackAppName", "attackAppPackageName", "attackAppMd", "entrance",
                "attackAppPath", "attackAppVersionName", "attackFileName", "attackMd"}) {
            // optString gives an empty string for an absent key, so every listed key is always
            // written.
            json.put(key, params.optString(key));
        }
        SafeUtils.putAttackSteps(json, "steps", SafeUtils.parseSteps(params.optString("step")));
    }
}
