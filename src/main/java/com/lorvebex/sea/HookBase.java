/*
 * A per-service hook table that maps method names to HookHandler objects. Subclasses fill it in
 * registerHooks and give each call's category in getHookName. Calls registered through watch are
 * reported to RiskyListener and then run normally.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * 一个服务的 Hook：方法名到处理者的表；敏感方法被调用时交给 RiskyListener 按调用栈判断是否上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class HookBase {
    public final Context context;
    public final Map<String, HookHandler> hooks = new HashMap<>();

    public HookBase(Context context) {
        this.context = context;
        // registerHooks runs inside the base constructor, before subclass field initializers, so
        // implementations should touch only context and hooks.
        registerHooks();
    }

    public abstract void registerHooks();

    /** 调用的类别：camera、phone、deviceInfo 等 */
    public abstract String getHookName(Method method);

    /** 这些方法被调用时上报，原方法照常执行 */
    protected void watch(String... names) {
        for (String name : names) {
            hooks.put(name, new HookHandler(context) {
                @Override
                public boolean invoke(Object receiver, Method method, Object[] args) {
                    reportInvocation(method);
                    return false;
                }
            });
        }
    }

    public HookHandler findHandler(Method method) {
        // Lookup is by name alone, so all overloads of a watched method share one handler, and a
        // later watch of the same name replaces the earlier one.
        return hooks.get(method.getName());
    }

    public void reportInvocation(Method method) {
        RiskyListener.getInstance().onSensitiveCall(getHookName(method), method);
    }
}
