/*
 * A serializable result for one scanned APK: a level, a list of ThreatInfo2, and the APK's MD5,
 * path and JSON result string. The scan response parser sets the MD5 and level and adds threats to
 * the list in place. path and jsonResult have their own setters and are not filled by that parser.
 */
package com.baidu.security.engine.scan.result;

import com.baidu.security.engine.scan.network.ThreatInfo2;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * BDE扫描结果
 */
@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanResult2 implements Serializable {
    /**
     * APK的级别
     */
    private int level;

    /**
     * 威胁信息列表
     */
    private List<ThreatInfo2> threatInfos = new ArrayList<ThreatInfo2>();

    private String path;
    private String jsonResult;
    /**
     * apkMd5 has a setter but no getter here, and toString leaves it out.
     */
    private String apkMd5;

    public void setApkMd5(String apkMd5) {
        this.apkMd5 = apkMd5;
    }

    /**
     * 设置apk路径
     *
     * @param path apk路径
     */
    public void setPath(String path) {
        this.path = path;
    }

    /**
     * 设置apk分析结果json串
     *
     * @param jsonResult apk分析结果json串
     */
    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    /**
     * 获取APK的级别
     *
     * @return APK的级别
     */
    public int getLevel() {
        return level;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("BdeScanResult{");
        sb.append("level=").append(level);
        // An unset path or JSON result prints as the text null, while a null threat list prints as
        // empty text.
        sb.append(", threatInfos=").append(threatInfos != null ? threatInfos.toString() : "");
        sb.append(", path='").append(path).append('\'');
        sb.append(", jsonResult='").append(jsonResult).append('\'');
        sb.append('}');
        return sb.toString();
    }

    /**
     * 获取APK路径
     *
     * @return APK路径
     */
    public String getPath() {
        return path;
    }

    /**
     * 获取APK分析结果json串
     *
     * @return APK分析结果json串
     */
    public String getJsonResult() {
        return jsonResult;
    }

    /**
     * 获取威胁信息列表
     *
     * @return 威胁信息列表
     */
    public List<ThreatInfo2> getThreatInfos() {
        // Returns the live list, so adding to it changes this result directly.
        return threatInfos;
    }

    /**
     * Replaces the whole list. Passing null makes getThreatInfos return null and makes toString
     * print an empty value for it.
     */
    public void setThreatInfos(List<ThreatInfo2> threatInfos) {
        this.threatInfos = threatInfos;
    }

    public void setLevel(int level) {
        this.level = level;
    }
}
