/*
 * Reports a file list as event 35. Each ResourceFile becomes an object with path, md5 and size,
 * collected under fileList.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 异常文件列表上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class MonitorFileListTask extends EventTask {
    public final List<ResourceFile> files;

    public MonitorFileListTask(ReportManager reportManager, List<ResourceFile> files) {
        super(reportManager, 35);
        this.files = files;
    }

    @Override
    protected void putFields(JSONObject json, BaseReport report) throws JSONException {
        JSONArray array = new JSONArray();
        // A null list sends an empty array. A null path or md5 becomes an empty string, and size
        // is sent as its decimal string.
        for (int i = 0; files != null && i < files.size(); i++) {
            ResourceFile file = files.get(i);
            array.put(new JSONObject().put("path", file.path == null ? "" : file.path)
                    .put("md5", file.md5 == null ? "" : file.md5).put("size", String.valueOf(file.size)));
        }
        json.put("fileList", array);
    }
}
