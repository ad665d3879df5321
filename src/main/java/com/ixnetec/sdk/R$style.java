/*
 * Re-exports the dialog theme style ID from com.ixnetec.sdkaar.R$style.
 */
package com.ixnetec.sdk;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class R$style {
	public static final int ThemeIxnetecDialog = com.ixnetec.sdkaar.R$style.ThemeIxnetecDialog;

}
