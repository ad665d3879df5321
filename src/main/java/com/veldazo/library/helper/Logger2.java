package com.veldazo.library.helper;

import android.util.Log;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("library")
public class Logger2 {
    private static final String TAG = "Logger2";

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
