/*
 * Swaps a system service's cached Binder for a proxy, so calls made through the service interface
 * pass through this handler's hook table. Subclasses supply the service name, the original
 * interface object and the HookBase. installProxy builds a proxy over every interface the original
 * implements, wraps the binder so queryLocalInterface hands out that proxy, and puts the wrapper
 * in ServiceManager's sCache.
 */
package com.lorvebex.sea;

import android.content.Context;
import android.os.IBinder;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

/**
 * 系统服务的 Binder Hook：ServiceManager 缓存中的 Binder 换成代理，其 queryLocalInterface 返回经 Hook 表处理的服务接口
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract class ServiceModule extends PluginInvocationHandler {
    public final Context baseContext;

    public ServiceModule(Context context) {
        super(context);
        this.baseContext = context;
    }

    public abstract String getServiceName();

    /** 原服务接口（asInterface 的结果） */
    public abstract Object getService();

    public abstract HookBase createHooks();

    @Override
    public HookBase createTarget() {
        return createHooks();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void installProxy(ClassLoader loader) {
        final IBinder binder = ServiceManagerHelper.getService(getServiceName());
        originalObject = getService();
        // Both the binder and the original interface must exist before anything is swapped.
        // Otherwise installProxy throws and the cache stays as it was.
        if (binder == null || originalObject == null) {
            throw new IllegalStateException("service " + getServiceName() + " is not available");
        }
        List<Class<?>> interfaces = ClassHierarchyUtil.getAllInterfaces(originalObject.getClass());
        final Object service = Proxy.newProxyInstance(loader, interfaces.toArray(new Class[0]), this);
        Object binderProxy = Proxy.newProxyInstance(loader, new Class[]{IBinder.class},
                (proxy, method, args) -> "queryLocalInterface".equals(method.getName()) ? service : method.invoke(binder, args));
        try {
            Map<String, IBinder> cache = (Map<String, IBinder>) ReflectCache
                    .findField(Class.forName("android.os.ServiceManager"), "sCache").get(null);
            // After this, lookups of the name through the cache return the wrapper. Any reflection
            // failure is rethrown as IllegalStateException.
            cache.put(getServiceName(), (IBinder) binderProxy);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
