/*
 * Keeps one process-wide application Context, set by init and returned by both get and getContext;
 * both return null until init has run.
 */
package com.baidu.security.core;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * AVP SDK 使用的应用 Context，由 Wxgz SDK 在创建引擎前设置
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AppContext {
    private static Context context;

    public static void init(Context ctx) {
        // Stores the application context of whatever is passed in, so passing an Activity does not
        // keep that Activity alive; a null argument throws.
        context = ctx.getApplicationContext();
    }

    public static Context get() {
        return context;
    }

    public static Context getContext() {
        return context;
    }
}
