/*
 * Holds one pulled policy for the caller; PolicyClient fills it through the setters, and since
 * there are no getters, toString is the only way its values leave the object.
 */
package com.baidu.security.policy;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class SecurityPolicyResponse {

    private String feedBack;//sfb

    private String scanFilePath;//scanfilepath

    private int avScanMode;

    private int avscanFilter;

    private int acsScanType;

    private int cloudScanType;

    /**
     * Kept as text; PolicyClient sets "1" here when ch_setting has no usable network_type.
     */
    private String netWorkType;

    private int userDefinedInt;// cc

    private int scanRegion;

    public void setScanRegion(int scanRegion) {
        this.scanRegion = scanRegion;
    }



    public void setScanFilePath(String scanFilePath) {
        this.scanFilePath = scanFilePath;
    }

    public void setAvScanFilter(int avscanFilter) {
        this.avscanFilter = avscanFilter;
    }

    public void setAcsScanType(int acsScanType) {
        this.acsScanType = acsScanType;
    }

    public void setCloudScanType(int cloudScanType) {
        this.cloudScanType = cloudScanType;
    }

    public void setUserDefinedInt(int userDefinedInt) {
        this.userDefinedInt = userDefinedInt;
    }

    /**
     * Labels use the server key names sfb and cc for feedBack and userDefinedInt, and the int
     * fields from acsScanType on are printed in quotes.
     */
    @Override
    public String toString() {
        return "SecurityPolicyResponse{" +
                "sfb='" + feedBack + '\'' +
                ", scanFilePath='" + scanFilePath + '\'' +
                ", avScanMode=" + avScanMode +
                ", avscanFilter=" + avscanFilter +
                ", acsScanType='" + acsScanType + '\'' +
                ", cloudScanType='" + cloudScanType + '\'' +
                ", netWorkType='" + netWorkType + '\'' +
                ", cc='" + userDefinedInt + '\'' +
                ", scanRegion='" + scanRegion + '\'' +
                '}';
    }

    public void setFeedBack(String feedBack) {
        this.feedBack = feedBack;
    }

    public void setAvScanMode(int avScanMode) {
        this.avScanMode = avScanMode;
    }

    public void setNetWorkType(String netWorkType) {
        this.netWorkType = netWorkType;
    }
}
