package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class NamedValue {

    public String name;

    public NamedValue(String n, String v,boolean isFileSize){
        this.name=n;
    }
}
