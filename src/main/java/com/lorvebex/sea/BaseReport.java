/*
 * Fields shared by every report, all strings. They cover device, network, resource use, root and
 * emulator state, location and app identity, plus three reserved slots; subclasses add their own
 * type-specific fields.
 */
package com.lorvebex.sea;

import com.wangsu.muf.plugin.ModuleAnnotation;

/**
 * 各类上报共有的设备与应用基础信息，由 SafeUtils.fillBaseInfo 填写
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class BaseReport {
    public String logType;
    public String reportTime;
    public String deviceId;
    public String sdkDeviceId;
    public String osVersion;
    public String brand;
    public String model;
    public String networkType;
    public String ip;
    public String cpuAbi;
    public String cpuUsage;
    public String memoryUsage;
    public String battery;
    public String root;
    public String emulator;
    public String latitude;
    public String longitude;
    public String appName;
    public String appVersion;
    public String appPackageName;
    public String reservedInfo;
    public String reservedText;
    public String reservedLabel;
}
