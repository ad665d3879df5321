/*
 * Holds one name. The constructor stores only that name and ignores its other two arguments.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class NamedValue {

    public String name;

    public NamedValue(String name, String returnType,boolean recursion){
        this.name=name;
    }
}
