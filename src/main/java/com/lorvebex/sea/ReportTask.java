/*
 * A background task that turns a JSON params object into an AttackReport and sends it through
 * ReportManager. doBackground maps the numeric attack type to a string code, copies the fields,
 * and builds and encrypts a payload that onUpdate sends straight away as report 20. For type 4
 * only, and only when mock location is enabled, it also adds a step, fills base info, and builds a
 * second encrypted payload with the app key. It returns that payload, and onSuccess sends it as
 * report 21.
 */
package com.lorvebex.sea;

import android.text.TextUtils;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.AttackStep;
import org.xutils.common.task.AbsTask;

import java.util.List;

import org.json.JSONObject;

/**
 * @description 异步处理上报数据
 **/
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ReportTask extends AbsTask<String> {

    public final int attackType;
    public final JSONObject params;
    public final ReportManager reportManager;

    public ReportTask(ReportManager reportManager, int attackType, JSONObject params) {
        this.reportManager = reportManager;
        this.attackType = attackType;
        this.params = params;
    }

    @Override
    public String doBackground() {
        int attackType = this.attackType;
        JSONObject params = this.params;

        AttackReport report = null;
        if (params != null) {
            report = new AttackReport();
            // The type codes map as 7→"1", 12→"2", 4→"3" and 11→"4". Any other type leaves
            // report.attackType unset.
            if (attackType == 7) {
                report.attackType = "1";
            } else if (attackType == 12) {
                report.attackType = "2";
            } else if (attackType == 4) {
                report.attackType = "3";
            } else if (attackType == 11) {
                report.attackType = "4";
            }

            // 攻击应用名称
            report.attackAppName = params.optString("attackAppName");
            // 劫持应用的包名
            report.attackAppPackageName = params.optString("attackAppPackageName");
            // 攻击应用md5
            report.attackAppMd = params.optString("attackAppMd");
            // 劫持界面类名
            report.entrance = params.optString("entrance");
            // 攻击应用路径
            report.attackAppPath = params.optString("attackAppPath");
            // app版本
            report.attackAppVersionName = params.optString("attackAppVersionName");
            // 攻击文件名称
            report.attackFileName = params.optString("attackFileName");
            // 攻击文件md5
            report.attackMd = params.optString("attackMd");
            // 攻击步骤
            report.steps = SafeUtils.parseSteps(params.optString("step"));
        }

        // Null params leave report null, so neither report 20 nor report 21 is sent.
        if (report == null) {
            return null;
        }
        String entity = SafeUtils.buildAttackReportJson(WxgzHelper.getInstance().getContext(), report);
        if (entity != null) {
            // Encryption is skipped when the builder returns null. The null String is still passed
            // on, so onUpdate receives a one-element array holding null and forwards null as
            // report 20.
            entity = SafeUtils.encryptDesBase64(entity);
        }
        // This is a direct call, so sendReport(20, ...) runs on the background thread before
        // doBackground goes on.
        onUpdate(20, entity);
        if (attackType == 4) {
            // For type 4 with mock location off the task returns null, so only report 20 goes out.
            if (!DeviceInfo.isMockLocationEnabled(WxgzHelper.getInstance().getContext())) {
                return null;
            }
            List<AttackStep> steps = report.steps;
            // The step is appended to the list built by SafeUtils.parseSteps; if that list is
            // null, the step is dropped.
            if (steps != null) {
                steps.add(new AttackStep(System.currentTimeMillis(), "检测到开启了虚拟位置调试,判定为位置欺诈;"));
            }
            SafeUtils.fillBaseInfo(WxgzHelper.getInstance().getContext(), report, null);
            // 设置app key
            entity = SafeUtils.buildAttackJson(report, WxgzHelper.getInstance().getAppkey());
            if (entity != null) {
                entity = SafeUtils.encryptDesBase64(entity);
            }
            return entity;
        }
        return null;
    }

    @Override
    public void onUpdate(int what, Object... args) {
        // Only an empty or null args array reaches the log branch; what 20 is the only code that
        // sends anything.
        if (args != null && args.length > 0) {
            switch (what) {
                case 20: {
                    final String entity = (String) args[0];
                    reportManager.sendReport(20, entity);
                }
                break;
            }
        } else {
            DebugLog.log(ReportManager.TAG, "request uploadVirus data is null");
        }
    }

    @Override
    public void onSuccess(String result) {
        // A null or empty result, which includes every type other than 4, sends no report 21.
        if (!TextUtils.isEmpty(result)) {
            reportManager.sendReport(21, result);
        }
    }

    @Override
    public void onError(Throwable ex, boolean isCallbackError) {
        // Errors are only logged, so a failed background step sends nothing further.
        DebugLog.printError(ex);
    }
}
