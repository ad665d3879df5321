/*
 * Holder for one loaded strategy: the StrategyBean, a description and three lists. The lists are
 * final and created empty, so they are never null.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;
import com.ixnetec.sdk.entity.StrategyBean;

import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class StrategyData {
    public final List<ContentInfo> rules = new ArrayList<>();
    public final List<ErrorInfo> strategyItems = new ArrayList<>();
    public final ArrayList<ResourceFile> scanItems = new ArrayList<>();
    public StrategyBean strategy;
    public String description;
}
