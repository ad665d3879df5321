/*
 * Reports a failed face image hash check as event 59 through the shared ReportManager. It sends
 * two fixed steps, timestamped when the fields are written.
 */
package com.lorvebex.sea;

import com.ixnetec.sdk.entity.AttackStep;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 人脸图片哈希校验失败上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ImageHashCheckTask extends EventTask {
    public ImageHashCheckTask() {
        super(ReportManager.Holder.INSTANCE, 59);
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) throws JSONException {
        ArrayList<AttackStep> steps = new ArrayList<>();
        // Each step reads the clock separately, so the two timestamps can differ slightly.
        steps.add(new AttackStep(System.currentTimeMillis(), "开始检测人脸图片哈希;"));
        steps.add(new AttackStep(System.currentTimeMillis(), "图片哈希校验失败，判定为人脸识别风险;"));
        SafeUtils.putAttackSteps(json, "steps", steps);
    }
}
