package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 一项被改动的设备信息：名称、系统接口给出的值（path）和实际值（version）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ModuleInfo {
    public String name;
    public String path;
    public String version;

    public ModuleInfo(String name, String oldValue, String newValue) {
        this.name = name;
        this.path = oldValue;
        this.version = newValue;
    }
}
