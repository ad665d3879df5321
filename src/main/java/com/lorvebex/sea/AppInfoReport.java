/*
 * Report payload that adds a list of BaseInfoAPP entries to the common BaseReport fields.
 */
package com.lorvebex.sea;

import com.ijm.security.bean.BaseInfoAPP;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AppInfoReport extends BaseReport {
    public List<BaseInfoAPP> apps;
}
