/*
 * An attack record extended with the hijacking activity and the entrance, for interface hijack
 * reports.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 界面劫持上报
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class HijackReport extends AttackRecord {
    public String attackActivity;
    public String entrance;
}
