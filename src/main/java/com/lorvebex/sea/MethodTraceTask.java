/*
 * Reports method call traces as event 34. Each CrashRecord becomes an object with method name,
 * call tree text and time, collected under methodTraceList.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 方法调用跟踪上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class MethodTraceTask extends EventTask {
    public final List<CrashRecord> records;

    public MethodTraceTask(ReportManager reportManager, List<CrashRecord> records) {
        super(reportManager, 34);
        this.records = records;
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list sends an empty array. Null strings become empty, and the time is sent as a
        // decimal string, so 1700 becomes "1700".
        for (int i = 0; records != null && i < records.size(); i++) {
            CrashRecord record = records.get(i);
            array.put(new JSONObject().put("methodName", record.methodName == null ? "" : record.methodName)
                    .put("callTree", record.callTree == null ? "" : record.callTree)
                    .put("time", String.valueOf(record.time)));
        }
        json.put("methodTraceList", array);
    }
}
