package com.baidu.security.avp.api;

import android.content.Context;

import com.baidu.security.avp.api.model.AvpThreatInfo;
import com.baidu.security.avp.api.model.AvpVulnRisk;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;
import java.util.Map;

/**
 * 扫描引擎接口
 * 未知, 安全, 低危, 威胁, 恶意为扫描告警等级常量
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public interface IAvpScanEngine {

  /** 未知 */
  int Unknown = 0;

  /** 安全 */
  int safe = 1;

  /** 低危 */
  int LowRisk = 2;

  /** 威胁 */
  int HighRISK = 3;

  /** 恶意 */
  int Malicious = 4;

  /** 当更新失败时返回 */
  int UPDATE_FAIL = -1;

  /** 已经是最新的病毒库，不需要更新的时候返回 */
  int UPDATE_LATEST = -2;

  /** 病毒库升级成功 */
  int UPDATE_SUCCESS = 1;

  /** 等待wifi */
  int UPDATE_WAIT_FOR_WIFI = -3;

  /**
   *未知风险
   */
  int VULN_LEVLE_UNKOWN = -1;

  /**
   * 风险等级安全
   */
  int VULN_LEVLE_SAFE = 0;

  /**
   * Fake ID 漏洞
   */
  int VULN_LEVLE_FAKE_ID = 1;

  /**
   * Master Key 漏洞
   */
  int VULN_LEVLE_MASTER_KEY = 2;

  /**
   * 初始化扫描引擎
   */
  void init(Context context, AvpEngineParam param, Map<String, String> paramMap);

  /**
   * 发起扫描
   */
  void startScan(List<String> list, IAvpScanEngineListener listener);

  /**
   * 取消扫描
   */
  void cancel();

  /**
   * 漏洞检测
   * @param path 待检测的apk路径
   * @return 漏洞等级, 取值见VULN_LEVLE_*
   */
  int vulnScanApk(String path);
  List<AvpVulnRisk> vulnScanOs();


  /**
   * 本地更新病毒库
   * @param updateLocalVirusLibrary 是否更新当前手机本地库
   * @return 更新结果, 取值见UPDATE_*
   */
  int updateLocalVirusLibrary(boolean updateLocalVirusLibrary) throws AvpUnSupportException;

  /**
   * 获取当前手机的病毒库版本号
   * @return 当前手机的病毒库版本号
   */
  String getLocalVirusLibraryVersion();

  /**
   * 标记文件为已上传
   * @param path 已上传文件路径
   */
  void markUpload(String path);

  /**
   * 获得威胁详细信息
   * @param infos 待查询的威胁信息集合
   * @return 补充了详细信息的结果集合
   */
  List<AvpThreatInfo> getThreatInfoDetail(List<AvpThreatInfo> infos);
}
