/*
 * Reflectively calls a static method of the given class, chosen by name and by the runtime types
 * of the arguments. It picks the best-matching applicable declared method.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * 反射调用静态方法：在同名方法中选参数最匹配的一个
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class MethodUtils {
    public static Object invokeStatic(Class<?> type, String name, Object... args) throws Exception {
        Class<?>[] argTypes = new Class<?>[args == null ? 0 : args.length];
        for (int i = 0; i < argTypes.length; i++) {
            argTypes[i] = args[i] == null ? null : args[i].getClass();
        }
        Method best = null;
        // Only declared methods are searched, so inherited statics are not found. A candidate
        // replaces best only when compareMatch returns a negative value against it.
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(name) && Modifier.isStatic(m.getModifiers())
                    && ReflectionUtils.isApplicable(argTypes, m.getParameterTypes(), true)
                    && (best == null || ReflectionUtils.compareMatch(m.getParameterTypes(), best.getParameterTypes(), argTypes) < 0)) {
                best = m;
            }
        }
        if (best == null) {
            // When nothing applies, the message names class and method, as in Foo.bar.
            throw new NoSuchMethodException(type.getName() + "." + name);
        }
        ReflectionUtils.makeAccessible(best);
        return best.invoke(null, args);
    }
}
