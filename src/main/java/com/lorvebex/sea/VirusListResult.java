/*
 * Report type that adds a virusList of CrashRecord entries to BaseReport.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class VirusListResult extends BaseReport {
    public List<CrashRecord> virusList;

}
