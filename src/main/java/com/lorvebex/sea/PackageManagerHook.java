/*
 * Replaces the package manager object held by ActivityThread with a dynamic proxy whose calls go
 * through this handler, and supplies PackageHookTarget as the hook target. installProxy reads
 * sPackageManager and keeps it as originalObject. It then builds a proxy over all interfaces of
 * that object's class and writes the proxy back. Finally it patches the context PackageManager's
 * mPM field when that field is not already the proxy.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.content.pm.PackageManager;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Proxy;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class PackageManagerHook
        extends PluginInvocationHandler {
    public PackageManagerHook(Context c) {
        super(c);
    }

    @Override
    public com.lorvebex.sea.HookBase createTarget() {
        return new PackageHookTarget(context);
    }

    @Override
    public void installProxy(ClassLoader loader) {
        Object activityThread = ActivityThreadCompat.currentActivityThread();
        Class managerClass = (originalObject = ReflectCache.getField(activityThread, "sPackageManager")).getClass();
        List interfaces = ClassHierarchyUtil.getAllInterfaces(managerClass);
        // A null or empty interface list yields a proxy that implements no interfaces.
        Class[] proxyInterfaces = interfaces != null && interfaces.size() > 0
                ? (Class[]) interfaces.toArray(new Class[interfaces.size()])
                : new Class[0];
        Object proxy = Proxy.newProxyInstance(managerClass.getClassLoader(), proxyInterfaces, this);
        ReflectCache.setField(activityThread, "sPackageManager", proxy, true);
        PackageManager packageManager = context.getPackageManager();
        // The context's PackageManager holds its own mPM reference, which is replaced only if it
        // differs from the proxy.
        if (ReflectCache.getField(packageManager, "mPM") != proxy) {
            ReflectCache.setField(packageManager, "mPM", proxy, true);
        }
    }
}
