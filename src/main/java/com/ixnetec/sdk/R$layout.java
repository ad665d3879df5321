/*
 * Re-exports the custom dialog layout ID from com.ixnetec.sdkaar.R$layout.
 */
package com.ixnetec.sdk;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class R$layout {
	public static final int activity_ixnetec_custom_dialog = com.ixnetec.sdkaar.R$layout.activity_ixnetec_custom_dialog;
}
