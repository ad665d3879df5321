/*
 * Report codes for scan targets. Several names are aliases for one value, such as TYPE_FILE and
 * TYPE_OTHER ("2"), so a code compared by value cannot tell the aliases apart.
 */
package com.baidu.security.engine;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 扫描对象的类型与子类型（上报给云端的代码）
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface ScanConstants {
    String TYPE_APK = "1";
    String TYPE_OTHER = "2";
    String TYPE_FILE = TYPE_OTHER;
    String SUB_TYPE_SYSTEM_APP = "1";
    String SUB_TYPE_SYSTEM = SUB_TYPE_SYSTEM_APP;
    String SUB_TYPE_USER_APP = "2";
    String SUB_TYPE_USER = SUB_TYPE_USER_APP;
    String SUB_TYPE_OTHER = "3";
    String SUB_TYPE_UNKNOWN = SUB_TYPE_OTHER;
}
