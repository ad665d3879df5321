/*
 * Holds a single style resource id as a fixed int; the constructor is private.
 */
package com.ixnetec.sdkaar;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("0dd084ceaa5a8136d9adeacaf0641276ce97caba")
public final class R$style {
  public static final int ThemeIxnetecDialog = 2131821104;

  private R$style() {}
}
