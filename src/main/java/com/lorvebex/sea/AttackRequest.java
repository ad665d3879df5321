/*
 * Report payload that adds a list of AttackStep entries to the shared base fields.
 */
package com.lorvebex.sea;

import com.ixnetec.sdk.entity.AttackStep;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AttackRequest extends BaseReport {
    public List<AttackStep> steps;
}
