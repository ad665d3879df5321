/*
 * Holds the fields of a library update reply: request id, MD5, name, download URLs, version id,
 * network type and dtV. It has no behaviour beyond setters, getters and toString.
 */
package com.baidu.security.engine.cloud;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class AcsLibUpdateResponse {
    private String requestId;
    private String md5;
    private String name;
    private String url;
    private String diffUrl;
    private int vid;
    /**
     * Starts at 1, so a reply that never sets a network type reports 1 rather than 0.
     */
    private int netWorkType = 1;
    private int dtV;

    public String getMd5() {
        return md5;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getNetWorkType() {
        return netWorkType;
    }

    /**
     * Prints every field, including the ones with no getter in this class, which makes it the way
     * to inspect requestId, diffUrl and dtV in logs.
     */
    @Override
    public String toString() {
        return "AcsLibUpdateResponse{" +
                "md5='" + md5 + '\'' +
                ", requestId='" + requestId + '\'' +
                ", name='" + name + '\'' +
                ", url='" + url + '\'' +
                ", diffUrl='" + diffUrl + '\'' +
                ", vid=" + vid +
                ", netWorkType=" + netWorkType +
                ", dtV="+ dtV + "}";
    }

    public void setMd5(String md5) {
        this.md5 = md5;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public int getVid() {
        return vid;
    }

    public void setVid(int vid) {
        this.vid = vid;
    }

    public void setNetWorkType(int netWorkType) {
        this.netWorkType = netWorkType;
    }
}
