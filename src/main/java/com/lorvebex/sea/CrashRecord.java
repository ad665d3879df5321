package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 一条方法调用跟踪记录；callTree 为 CallTreeParser 读取的 {"callTree": ...} 形式
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CrashRecord {
    public String methodName;
    public String callTree;
    public long time;
}
