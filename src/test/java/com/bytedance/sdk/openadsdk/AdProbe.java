package com.bytedance.sdk.openadsdk;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/** Stands for a listed third-party SDK's code: it calls system services as such SDKs do. */
public final class AdProbe {
    private AdProbe() {
    }

    public static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    public static Object call(InvocationHandler handler, Method method) throws Throwable {
        return handler.invoke(null, method, null);
    }
}
