/*
 * Holds public fields only and no logic; callers set and read them directly.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 一个异常文件：路径、md5 和大小
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ResourceFile {
    public String path;
    public String md5;
    public long size;
}
