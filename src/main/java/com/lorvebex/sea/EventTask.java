/*
 * Base for report tasks. doBackground takes the base report, fills in device and app info, and
 * builds a JSON object with the app key. It then lets the subclass add its fields and passes the
 * text through SafeUtils.encryptDesBase64. onSuccess hands a non-empty result to ReportManager
 * under the task's event id.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.text.TextUtils;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;
import org.xutils.common.task.AbsTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 一个事件的上报：appKey、基础信息加上本事件的字段，加密后交给 ReportManager
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class EventTask extends AbsTask<String> {
    public final ReportManager reportManager;
    public final int eventId;

    protected EventTask(ReportManager reportManager, int eventId) {
        this.reportManager = reportManager;
        this.eventId = eventId;
    }

    /** 本事件的数据；默认只有基础信息；检测项没有发现问题时为 null，不上报 */
    protected BaseReport report() {
        return new BaseReport();
    }

    /** 写入本事件的字段 */
    protected abstract void putFields(JSONObject json, BaseReport report) throws JSONException;

    @Override
    public String doBackground() {
        Context context = WxgzHelper.getInstance().getContext();
        // Returning null here, or on a null report or a JSON error below, makes onSuccess skip
        // sending.
        if (context == null) {
            return null;
        }
        BaseReport report = report();
        if (report == null) {
            return null;
        }
        // Base info must be filled into the report before buildBaseJson reads it.
        SafeUtils.fillBaseInfo(context, report, null);
        try {
            JSONObject json = new JSONObject(SafeUtils.buildBaseJson(report, WxgzHelper.getInstance().getAppkey()));
            putFields(json, report);
            return SafeUtils.encryptDesBase64(json.toString());
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public void onSuccess(String result) {
        if (!TextUtils.isEmpty(result)) {
            reportManager.sendReport(eventId, result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {
        DebugLog.printError(ex);
    }
}
