/*
 * Mutable holder for four scan-engine switches, with getters, setters and a toString that prints
 * them. Every flag starts false except cache use, which starts true.
 */
package com.baidu.security.avp.api;

import com.wangsu.muf.plugin.ModuleAnnotation;

/** <pre>
 * 扫描引擎配置参数
 * </pre>
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AvpEngineParam {

  private boolean isShowLowrisk; // 是否显示低风险结果

  private boolean isUseBdeEngine; // 是否使用Bde引擎

  private boolean openUseExperience; // 是否开启用户体验计划

  /**
   * Starts true, so a caller that never calls setScanUsedCache gets scanning that uses the cache.
   */
  private boolean isScanUsedCache = true; // 扫描时是否使用缓存

  public boolean isOpenUseExperience() {
    return openUseExperience;
  }

  public boolean isScanUsedCache() {
    return isScanUsedCache;
  }

  public boolean isShowLowrisk() {
    return isShowLowrisk;
  }

  public boolean isUseBdeEngine() {
    return isUseBdeEngine;
  }

  /** 设置用户体验计划 */
  public void setOpenUseExperience(boolean openUseExperience) {
    this.openUseExperience = openUseExperience;
  }

  public void setScanUsedCache(boolean isScanUsedCache) {
    this.isScanUsedCache = isScanUsedCache;
  }

  public void setShowLowrisk(boolean isShowLowrisk) {
    this.isShowLowrisk = isShowLowrisk;
  }

  public void setUseBdeEngine(boolean isUseBdeEngine) {
    this.isUseBdeEngine = isUseBdeEngine;
  }

  @Override
  public String toString() {
    // Prints all four flags in field order, each as true or false, separated by " , ".
    return "AvpEngineParam{" +
            "isShowLowrisk=" + isShowLowrisk +
            " , isUseBdeEngine=" + isUseBdeEngine +
            " , openUseExperience=" + openUseExperience +
            " , isScanUsedCache=" + isScanUsedCache +
            "}";
  }
}
