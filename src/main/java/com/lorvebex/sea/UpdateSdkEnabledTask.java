/*
 * Event task 11 that fetches SDK configuration. doBackground builds the body through the parent
 * and sends it synchronously through ReportManager. onSuccess hands the reply's data object to
 * WxgzHelper.updateConfig.
 */
package com.lorvebex.sea;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONObject;

/**
 * 向服务器取配置：SDK 是否启用、各上报开关、检测地址、URL 规则和策略
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class UpdateSdkEnabledTask extends EventTask {
    public UpdateSdkEnabledTask(ReportManager reportManager) {
        super(reportManager, 11);
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) {
    }

    @Override
    public String doBackground() {
        String data = super.doBackground();
        try {
            // A null body or any thrown error gives null, and the error is only logged.
            return data == null ? null : reportManager.requestSync(eventId, data);
        } catch (Throwable e) {
            DebugLog.printError(e);
            return null;
        }
    }

    @Override
    public void onSuccess(String result) {
        try {
            JSONObject answer = new JSONObject(result);
            // A missing code counts as -1, so only an explicit 0 applies the config. Parse errors,
            // including a missing data object, are logged and ignored.
            if (answer.optInt("code", -1) == 0) {
                WxgzHelper.getInstance().updateConfig(answer.getJSONObject("data"));
            }
        } catch (Exception e) {
            DebugLog.printError(e);
        }
    }
}
