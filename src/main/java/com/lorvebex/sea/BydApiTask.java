/*
 * Event task that copies every key of the JSON object given at construction into the outgoing
 * report unchanged.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转发原生引擎的 "BYD API" 事件
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class BydApiTask extends EventTask {
    public final JSONObject param;

    public BydApiTask(ReportManager reportManager, JSONObject param) {
        super(reportManager, 28);
        this.param = param;
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) throws JSONException {
        // json.put replaces any key of the same name already in json, and nested objects are
        // carried over by reference.
        for (Iterator<String> keys = param.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, param.get(key));
        }
    }
}
