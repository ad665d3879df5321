/*
 * Builds the crash report URL by appending entry 16 of ReportManager.EVENT_PATHS to the SDK server
 * base path.
 */
package com.lorvebex.sea;

import com.ixnetec.sdk.WxgzHelper;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CrashLogPaths {
    /** 崩溃上报地址 */
    public static String getCollapseLogPath() {
        return WxgzHelper.getInstance().getPath() + ReportManager.EVENT_PATHS.get(16);
    }
}
