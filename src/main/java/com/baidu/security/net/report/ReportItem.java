package com.baidu.security.net.report;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class ReportItem {

    private String type;
    private String content;
    private long timestamp;

    public ReportItem(String type, String content) {
        this.type = type;
        this.content = content;
        this.timestamp = System.currentTimeMillis() / 1000L;
    }

    public String getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    public String getPayload() {
        return buildPayload();
    }

    public abstract String buildPayload();

    public long getTimestamp() {
        return timestamp;
    }

}
