/*
 * Debug logging gated by the global debugEnabled flag; while it is false, both methods do nothing.
 */
package com.lorvebex.sea;

import android.util.Log;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * SDK 的日志，由 WxgzSdk.setDebug 打开
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class DebugLog {
    public static String tag = "Wxgz";
    public static boolean debugEnabled = false;

    public static void log(String tag, String msg) {
        if (debugEnabled) {
            // String.valueOf turns a null message into the text null before logging.
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void printError(Throwable tr) {
        if (debugEnabled && tr != null) {
            // printError always uses the static tag field, unlike log, which takes the caller's
            // tag.
            Log.e(tag, String.valueOf(tr.getMessage()), tr);
        }
    }
}
