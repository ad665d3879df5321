/*
 * One URL rule: a match-type code and the pattern it applies to.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * URL 规则：matchType 2 按后缀匹配，其他按全文匹配
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class UrlRule {
    public int matchType;
    public String pattern;
}
