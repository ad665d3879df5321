/*
 * Report payload that adds an account string to the shared base device and app fields.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AccountRequest extends BaseReport {
    public String account;
}
