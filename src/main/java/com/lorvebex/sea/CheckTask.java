/*
 * Base for checks sent through the shared ReportManager. report() runs detect on the SDK helper's
 * context and returns a bare BaseReport only when detect finds a problem. It returns null when
 * nothing is found or when any exception is thrown. putFields then copies each finding into the
 * JSON and adds three timestamped steps that describe the check, the findings and the verdict.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.ixnetec.sdk.WxgzHelper;
import com.ixnetec.sdk.entity.AttackStep;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ScanStarter 启动的一项检测：发现问题时上报检测步骤和发现的内容，否则不上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class CheckTask extends EventTask {
    private final String title;
    private final String verdict;
    /** 发现的内容，写入上报 */
    protected final JSONObject found = new JSONObject();

    protected CheckTask(int eventId, String title, String verdict) {
        // All checks share the single ReportManager instance.
        super(ReportManager.Holder.INSTANCE, eventId);
        this.title = title;
        this.verdict = verdict;
    }

    /** 检测；发现问题时把内容写入 found 并返回 true */
    protected abstract boolean detect(Context context) throws Exception;

    @Override
    protected BaseReport report() {
        try {
            // detect must fill found before returning true, because putFields reads found
            // afterwards.
            return detect(WxgzHelper.getInstance().getContext()) ? new BaseReport() : null;
        } catch (Exception e) {
            DebugLog.printError(e);
            return null;
        }
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) throws JSONException {
        for (java.util.Iterator<String> keys = found.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, found.get(key));
        }
        // All three steps share one timestamp; the second step embeds found's JSON text, for
        // example {"packageManager":"hooked"}.
        long now = System.currentTimeMillis();
        List<AttackStep> steps = new ArrayList<>();
        steps.add(new AttackStep(now, "开始检测" + title + ";"));
        steps.add(new AttackStep(now, "检测到" + found + ";"));
        steps.add(new AttackStep(now, "判定为" + verdict + ";"));
        SafeUtils.putAttackSteps(json, "steps", steps);
    }
}
