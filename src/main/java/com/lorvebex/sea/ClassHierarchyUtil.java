/*
 * Collects every interface implemented by a class, its superclasses and the interfaces those
 * extend, each listed once in discovery order. getAllInterfaces walks up the superclass chain and
 * addInterfaces recurses depth-first into each new interface.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

/**
 * 类及其父类实现的全部接口（含接口继承的接口），不重复
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ClassHierarchyUtil {
    public static List<Class<?>> getAllInterfaces(Class<?> type) {
        List<Class<?>> interfaces = new ArrayList<>();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            addInterfaces(c, interfaces);
        }
        return interfaces;
    }

    private static void addInterfaces(Class<?> type, List<Class<?>> into) {
        for (Class<?> i : type.getInterfaces()) {
            // The contains test drops duplicates and also stops re-walking an interface already
            // reached by another path.
            if (!into.contains(i)) {
                into.add(i);
                addInterfaces(i, into);
            }
        }
    }
}
