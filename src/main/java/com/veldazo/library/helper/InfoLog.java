/*
 * Writes a message at info level under the InfoLog tag; a null message is logged as "null".
 */
package com.veldazo.library.helper;

import android.util.Log;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("library")
public class InfoLog {
    private static final String TAG = "InfoLog";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
