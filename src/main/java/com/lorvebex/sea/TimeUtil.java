/*
 * Holds a per-thread date format slot and a wall-clock millisecond helper.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.text.SimpleDateFormat;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class TimeUtil {
    /**
     * Each thread gets its own slot, since SimpleDateFormat is not thread-safe. With no initial
     * value, get() returns null until the slot is set.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormat;

    static {
        dateFormat = new ThreadLocal<>();
    }

    public static long nowMillis() {
        return System.currentTimeMillis();
    }
}
