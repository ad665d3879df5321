/*
 * findField walks from the given class up through its superclasses and returns the first declared
 * field with the name, opened for access. It caches only hits, so a missing field is searched
 * again on every call. setField and getField resolve through it using the target's runtime class.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 反射读取字段（含父类中的私有字段），找到的 Field 按 类名#字段名 缓存
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ReflectCache {
    private static final Map<String, Field> FIELDS = new ConcurrentHashMap<>();

    public static Field findField(Class<?> type, String name) {
        // The key uses the requested class, so a field found on a parent is cached once for each
        // subclass that asks for it.
        String key = type.getName() + "#" + name;
        Field cached = FIELDS.get(key);
        if (cached != null) {
            return cached;
        }
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                FIELDS.put(key, field);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    /** 写字段（force 时也写私有字段）；失败时不抛出 */
    public static void setField(Object target, String name, Object value, boolean force) {
        Field field = target == null ? null : findField(target.getClass(), name);
        try {
            // Without force only public fields are written, even though setAccessible has already
            // opened private ones.
            if (field != null && (force || java.lang.reflect.Modifier.isPublic(field.getModifiers()))) {
                field.set(target, value);
            }
        } catch (IllegalAccessException e) {
            DebugLog.printError(e);
        }
    }

    /** 字段值；对象或字段不存在时为 null */
    public static Object getField(Object target, String name) {
        Field field = target == null ? null : findField(target.getClass(), name);
        try {
            return field == null ? null : field.get(target);
        } catch (IllegalAccessException e) {
            return null;
        }
    }
}
