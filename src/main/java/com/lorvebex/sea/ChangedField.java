/*
 * Holds a field name with two values; the fields are public and not final, so they can still be
 * changed after construction.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 一项被改动的设备信息：名称、系统接口给出的值（oldValue）和实际值（newValue）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ChangedField {
    public String name;
    public String oldValue;
    public String newValue;

    public ChangedField(String name, String oldValue, String newValue) {
        this.name = name;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }
}
