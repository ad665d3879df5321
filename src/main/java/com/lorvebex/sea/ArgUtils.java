/*
 * Shared zero-length Class array for reflection calls that need an empty parameter-type list.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ArgUtils {
    public static final Class<?>[] EMPTY_CLASS_ARRAY = new Class<?>[0];
}
