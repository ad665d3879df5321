/*
 * Sends an interface hijack report as event 26. It uses the HijackReport itself as the base report
 * and adds its app, activity and entrance fields plus its attack steps.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 界面劫持上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HijackedAttachTask extends EventTask {
    public final HijackReport hijackReport;

    public HijackedAttachTask(ReportManager reportManager, HijackReport hijackReport) {
        super(reportManager, 26);
        this.hijackReport = hijackReport;
    }

    @Override
    protected BaseReport report() {
        return hijackReport;
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) throws JSONException {
        HijackReport r = hijackReport;
        String[][] fields = {{"attackAppName", r.attackAppName}, {"attackAppPackageName", r.attackAppPackageName},
                {"attackAppVersionName", r.attackAppVersionName}, {"attackAppMd", r.attackAppMd},
                {"attackAppPath", r.attackAppPath}, {"attackActivity", r.attackActivity}, {"entrance", r.entrance}};
        for (String[] field : fields) {
            // Null values become empty strings, so every key is always written.
            json.put(field[0], field[1] == null ? "" : field[1]);
        }
        SafeUtils.putAttackSteps(json, "steps", r.steps);
    }
}
