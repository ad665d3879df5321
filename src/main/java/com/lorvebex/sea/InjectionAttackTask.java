/*
 * An injection attack report with the same fields as DebugAttackTask, sent under event id 23
 * instead of 22.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONObject;

/**
 * 注入攻击上报（原生类型 5、6）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class InjectionAttackTask extends DebugAttackTask {
    public InjectionAttackTask(ReportManager reportManager, int attackType, JSONObject params) {
        super(reportManager, 23, attackType, params);
    }
}
