/*
 * Debug-level logging helpers. The one-argument form uses the DebugLog tag, and a null message is
 * logged as "null".
 */
package com.veldazo.library.util;

import android.util.Log;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("library")
public class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String msg) {
        log(TAG, msg);
    }

    public static void log(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
