/*
 * Pairs an int mode with a list of RuleItem entries, both plain public fields.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class RuleList {
    public int mode;
    public ArrayList<RuleItem> rules;
}
