/*
 * Lazily creates one Handler bound to the main looper. Synchronization makes concurrent first
 * calls share the same instance.
 */
package com.lorvebex.sea;

import android.os.Handler;
import android.os.Looper;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class MainThreadHandler {
    private static Handler handler;

    public static synchronized Handler getInstance() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
