/*
 * Extends AttackRecord with the attack's type, entrance, file name and attackMd. It also carries
 * the package, version, path, signature and account of the app involved.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 攻击上报：攻击应用信息加上攻击类型、入口、攻击文件，以及位置欺诈时的应用信息
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AttackReport extends AttackRecord {
    public String attackType;
    public String entrance;
    public String attackFileName;
    public String attackMd;
    public String packageName;
    public String version;
    public String path;
    public String signature;
    public String account;
}
