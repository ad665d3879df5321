/*
 * Holds view id constants for this package's resources, each a fixed int passed to lookups by id.
 */
package com.ixnetec.sdkaar;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("0dd084ceaa5a8136d9adeacaf0641276ce97caba")
public final class R$id {
  public static final int btn_left = 2131230876;

  public static final int btn_midline = 2131230877;

  public static final int btn_right = 2131230879;

  public static final int gif_pic = 2131231107;

  public static final int iv_pic = 2131231208;

  public static final int ll_content = 2131231267;

  public static final int text = 2131231716;

  /**
   * The private constructor keeps this constant holder from being instantiated.
   */
  private R$id() {}
}
