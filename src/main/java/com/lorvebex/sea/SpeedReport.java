/*
 * Report data that adds a speed and an untyped list of attack steps to BaseReport.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SpeedReport extends BaseReport {
    public float speed;
    public List attackSteps;
}
