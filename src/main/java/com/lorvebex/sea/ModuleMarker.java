package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * Marker interface.
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface ModuleMarker {
}
