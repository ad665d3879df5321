/*
 * Hook table for camera-opening and screen-projection service methods. registerHooks watches both
 * name groups through HookBase, and getHookName labels each matched method.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Method;

/**
 * 相机服务与录屏服务的敏感方法：打开相机、创建录屏
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ServiceHook extends HookBase {
    private static final String[] CAMERA = {"connect", "connectDevice", "connectLegacy"};
    private static final String[] SCREEN = {"createProjection", "getActiveProjectionInfo"};

    public ServiceHook(Context context) {
        super(context);
    }

    @Override
    public void registerHooks() {
        watch(CAMERA);
        watch(SCREEN);
    }

    @Override
    public String getHookName(Method method) {
        // A name in CAMERA gives "camera". Any other name gives "screenCapture", including names
        // that are in neither list.
        return java.util.Arrays.asList(CAMERA).contains(method.getName()) ? "camera" : "screenCapture";
    }
}
