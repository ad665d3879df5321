/*
 * Plain holder that pairs a Context with a name string and has no behavior.
 */
package com.lorvebex.sea;

import android.content.Context;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ContextPair {
    public Context context;
    public String name;
}
