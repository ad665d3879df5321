/*
 * Base for a proxied system object. It holds the original object, an enable flag, and the hook
 * table built by createTarget during construction.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 被代理的系统对象：原对象、是否启用代理，以及该对象的 Hook 表（createTarget）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class PluginProxyBase {
    public final Context context;
    public boolean proxyEnabled = true;
    public Object originalObject;
    public final HookBase hookBase;

    public PluginProxyBase(Context context) {
        this.context = context;
        // createTarget runs inside the base constructor, before subclass fields are set.
        this.hookBase = createTarget();
    }

    public abstract HookBase createTarget();

    /** 安装代理 */
    public abstract void installProxy(ClassLoader loader);
}
