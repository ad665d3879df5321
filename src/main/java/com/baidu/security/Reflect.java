/*
 * Looks up a public no-argument method by name on the target's runtime class, invokes it, and
 * returns its result; lookup and invocation failures are thrown to the caller.
 */
package com.baidu.security;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 反射调用无参方法
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class Reflect {
    public static Object invokeMethod(Object target, String methodName) throws Exception {
        return target.getClass().getMethod(methodName).invoke(target);
    }
}
