package com.ixnetec.sdk.entity;

import com.lorvebex.sea.BaseReport;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

/**
 * 崩溃上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class RequestCrashBean extends BaseReport {
    public String crashTime;
    public String stackTrace;
    public String message;
    public String logcat;
    public String exceptionClass;
    public List operationList;
}
