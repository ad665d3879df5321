/*
 * Re-exports view ID constants under this package. Each field copies its value from the field of
 * the same name in com.ixnetec.sdkaar.R$id, so code here can refer to those same identifiers.
 */
package com.ixnetec.sdk;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public final class R$id {
	public static final int btn_left = com.ixnetec.sdkaar.R$id.btn_left;
	public static final int btn_midline = com.ixnetec.sdkaar.R$id.btn_midline;
	public static final int btn_right = com.ixnetec.sdkaar.R$id.btn_right;
	public static final int gif_pic = com.ixnetec.sdkaar.R$id.gif_pic;
	public static final int iv_pic = com.ixnetec.sdkaar.R$id.iv_pic;
	public static final int ll_content = com.ixnetec.sdkaar.R$id.ll_content;
	public static final int text = com.ixnetec.sdkaar.R$id.text;
}
