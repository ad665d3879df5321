/*
 * A report that carries permission names; the list object is fixed, and callers fill in its
 * contents.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class PermissionList extends BaseReport {
    public final List<String> permissions = new ArrayList<>();
}
