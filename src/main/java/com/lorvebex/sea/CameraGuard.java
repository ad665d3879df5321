/*
 * Handles calls to startWatchingMode and stopWatchingMode. Each call routed to a WatchingModeHook
 * reports the invocation through HookBase.reportInvocation and returns false. Every method is
 * grouped under the hook name "camera".
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Method;

/**
 * @description 相机 Hook 类
 **/
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CameraGuard extends HookBase {

    public CameraGuard(Context context) {
        super(context);
    }

    @Override
    public void registerHooks() {
        // Each name gets its own WatchingModeHook instance, but both behave the same way.
        hooks.put("startWatchingMode", new WatchingModeHook(context));
        hooks.put("stopWatchingMode", new WatchingModeHook(context));
    }

    @Override
    public String getHookName(Method method) {
        return "camera";
    }

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public class WatchingModeHook extends HookHandler {

        public WatchingModeHook(Context context) {
            super(context);
        }

        @Override
        public boolean invoke(Object object, Method method, Object[] args) {
            CameraGuard.this.reportInvocation(method);
            return false;
        }
    }
}
