/*
 * Report payload that adds a list of ChangedField items to the BaseReport fields.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ThreatReport extends BaseReport {
    public List<ChangedField> items;
}
