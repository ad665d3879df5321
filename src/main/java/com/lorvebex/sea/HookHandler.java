/*
 * Default handler for a hooked call. handle asks invoke first; if invoke returns true, it skips
 * the real method and returns null. Otherwise it calls the method on target with the same
 * arguments.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Method;

/**
 * 一个被 Hook 的方法：先 invoke（返回 true 时不再调用原方法），再调用原方法
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HookHandler {
    public final Context context;

    public HookHandler(Context context) {
        this.context = context;
    }

    public boolean invoke(Object receiver, Method method, Object[] args) {
        return false;
    }

    public Object handle(Object target, Method method, Object[] args) throws Throwable {
        if (invoke(target, method, args)) {
            return null;
        }
        return method.invoke(target, args);
    }
}
