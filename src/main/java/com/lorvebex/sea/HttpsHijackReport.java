/*
 * Report type that adds a name and a list of AttackStep entries to BaseReport.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.AttackStep;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HttpsHijackReport extends BaseReport {

    public String name;
    public List<AttackStep> attackSteps;

}
