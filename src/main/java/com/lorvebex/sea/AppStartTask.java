/*
 * Event task with event id 10 that adds no fields of its own, so its upload holds only what the
 * EventTask base puts in.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONObject;

/**
 * 应用启动上报（基础信息）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AppStartTask extends EventTask {
    public AppStartTask(ReportManager reportManager) {
        super(reportManager, 10);
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) {
    }
}
