/*
 * Holds a precondition helper that throws IllegalArgumentException, with its message built by
 * String.format, when the condition is false.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class Checks {
    public static Class<?> cachedClass;

    public static void checkArgument(boolean expected, String errorMessage, Object... errorMessageArgs) {
        if (!expected) {
            throw new IllegalArgumentException(String.format(errorMessage, errorMessageArgs));
        }
    }
}
