/*
 * A shared singleton that forwards errors to DebugLog.printError, so they appear only when debug
 * logging is on.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * ANR 记录过程中的错误日志
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ErrorLog {
    public static final ErrorLog INSTANCE = new ErrorLog();

    public void log(Throwable e) {
        DebugLog.printError(e);
    }
}
