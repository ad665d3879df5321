/*
 * Saves editor changes with apply when that method exists, and with commit otherwise.
 */
package com.baidu.security.avp.api.util;

import android.content.SharedPreferences;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SharedPrefsCompat {

    /**
     * Looked up once at class load; null when the platform lacks apply, which sends every call to
     * commit.
     */
    private static final Method applyMethod = findApplyMethod();

    private static Method findApplyMethod() {
        try {
            return SharedPreferences.Editor.class.getMethod("apply");
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public static void applyOrCommit(SharedPreferences.Editor editor) {
        if (applyMethod != null) {
            try {
                applyMethod.invoke(editor);
                return;
            } catch (InvocationTargetException ignored) {
            } catch (IllegalAccessException ignored) {
            }
        }
        // Reached when apply is missing or its reflective call throws InvocationTargetException or
        // IllegalAccessException.
        editor.commit();
    }
}
