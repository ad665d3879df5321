/*
 * Turns any object into indented JSON with Gson, building a new Gson instance on each call.
 */
package com.veldazo.library.net.util;

import com.google.gson.GsonBuilder;
import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("library")
public class ObjectFormatter {

    /**
     * 对象转成便于阅读的 JSON
     */
    public static String format(Object object) {
        return new GsonBuilder().setPrettyPrinting().create().toJson(object);
    }
}
