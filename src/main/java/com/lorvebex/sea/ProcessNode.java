/*
 * A process tree node that holds its parent's NamedValue; the constructor stores only the parent
 * argument.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ProcessNode {
    public NamedValue parent;
    public ProcessNode(NamedValue info, NamedValue parent, List<ProcessNode> child) {
        this.parent = parent;
    }
}
