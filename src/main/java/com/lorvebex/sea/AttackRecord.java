package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.AttackStep;

import java.util.List;

/**
 * 攻击记录
 **/
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AttackRecord extends BaseReport {
    /**
     * 攻击APP的名称
     */
    public String attackAppName;
    /**
     * 攻击APP的包名
     */
    public String attackAppPackageName;
    /**
     * 攻击APP的MD5签名
     */
    public String attackAppMd;
    /**
     * 攻击APP的路径
     */
    public String attackAppPath;
    /**
     * 攻击APP版本
     */
    public String attackAppVersionName;
    /**
     * 攻击步骤
     */
    public List<AttackStep> steps;
}
