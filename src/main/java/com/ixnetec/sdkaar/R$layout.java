/*
 * Holds a single layout resource id, activity_ixnetec_custom_dialog, as a fixed int.
 */
package com.ixnetec.sdkaar;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("0dd084ceaa5a8136d9adeacaf0641276ce97caba")
public final class R$layout {
  public static final int activity_ixnetec_custom_dialog = 2131427465;

  private R$layout() {}
}
