/*
 * Offers four log levels that all behave alike: when the debug flag is set, each builds a "[tag]
 * message" string through formatMessage.
 */
package com.baidu.security.util;

import com.baidu.security.config.SdkConfig;
import com.wangsu.muf.plugin.ModuleAnnotation;

// Messages are only formatted, never written out.
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class Logger {

    public static final String TAG = SdkConfig.sdkName;
    /**
     * Read once when the class initializes, so later changes to SdkConfig.debugEnabled do not
     * reach these methods.
     */
    private static boolean debugEnabled = SdkConfig.debugEnabled;

    public static void logVerbose(String tag, String msg) {
        if (debugEnabled) {
            formatMessage(tag, msg);
        }
    }

    public static void logDebug(String tag, String msg) {
        if (debugEnabled) {
            formatMessage(tag, msg);
        }
    }

    public static void logInfo(String tag, String msg) {
        if (debugEnabled) {
            formatMessage(tag, msg);
        }
    }

    public static void logWarn(String tag, String msg) {
        if (debugEnabled) {
            formatMessage(tag, msg);
        }
    }

    private static String formatMessage(String tag, String msg) {
        // Tag "SDK" and message "start" give "[SDK] start".
        return "[" + tag + "] " + msg;
    }


}
