/*
 * Data holder that adds package, version, path, signature, account and a list of attack steps to
 * BaseReport.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.AttackStep;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class DetectionReport extends BaseReport {
    public String packageName;
    public String version;
    public String path;
    public String signature;
    public String account;
    public List<AttackStep> steps;
}
