/*
 * Flags event id 44 when any name from the server config array maliciousProcesses occurs in the
 * text from SafeUtils.readProcessList, and stores the matched names in found under processes.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;

import org.json.JSONArray;

/**
 * 恶意进程检测：运行中的进程名含服务器配置 maliciousProcesses 中的名称
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ProcessListTask extends CheckTask {
    public ProcessListTask() {
        super(44, "恶意进程", "恶意进程风险");
    }

    @Override
    protected boolean detect(Context context) throws Exception {
        JSONArray names = WxgzHelper.getInstance().getConfig().optJSONArray("maliciousProcesses");
        String processes = SafeUtils.readProcessList();
        JSONArray running = new JSONArray();
        for (int i = 0; names != null && i < names.length(); i++) {
            // This is a plain substring test over the newline-joined list, so the name "sync" also
            // matches a process "com.x.syncd". With no config array the loop is skipped and detect
            // returns false.
            if (processes.contains(names.getString(i))) {
                running.put(names.getString(i));
            }
        }
        if (running.length() == 0) {
            return false;
        }
        found.put("processes", running);
        return true;
    }
}
