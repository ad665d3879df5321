package com.baidu.security.avp.api;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * <pre>
 * 扫描引擎对象获取的监听器。
 * </pre>
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface IAvpScanEngineFactoryListener {

  /** 开始获取引擎对象时的回调 */
  void onAvpSdkLoadingStart();

  /** 获取引擎对象失败时的回调 */
  void onAvpSdkLoadingFail();

  /** 获取引擎对象成功时的回调 */
  void onAvpSdkLoadingSuccess(IAvpScanEngine engin);
}
