/*
 * Holds one scanned path with its threat list, raw JSON result and an overall level. The first
 * constructor takes the level from the highest threat rating. The second sets no threats and keeps
 * level 1. It is Serializable, so its field types need to stay serializable.
 */
package com.baidu.security.engine.model;

import com.baidu.security.engine.cloud2.AcsThreatInfo;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ScanResult2 implements Serializable {
    private String jsonResult;
    /**
     * Level never drops below 1, whichever constructor runs.
     */
    private int level = 1;
    private String path;
    private List<AcsThreatInfo> threatInfos;

    public ScanResult2(String path, List<AcsThreatInfo> threatInfos, String jsonResult) {
        this.threatInfos = threatInfos;
        this.path = path;
        // Starts from 1 so low ratings cannot lower the level. For ratings [0, 3, 2] the level is
        // 3; for a null or empty list it is 1.
        int i = 1;
        // The overall level is the highest rating among all threats
        if (threatInfos != null) {
            for (AcsThreatInfo threatInfo : threatInfos) {
                if (threatInfo.getRating() > i) {
                    i = threatInfo.getRating();
                }
            }
        }
        this.level = i;
        this.jsonResult = jsonResult;
    }

    /**
     * Leaves threatInfos null, so callers of getThreatInfos must handle null.
     */
    public ScanResult2(String path, String jsonResult) {
        this.path = path;
        this.level = 1;
        this.jsonResult = jsonResult;
    }

    public String getJsonResult() {
        return this.jsonResult;
    }

    public List<AcsThreatInfo> getThreatInfos() {
        return this.threatInfos;
    }

    public int getLevel() {
        return this.level;
    }

    public String getPath() {
        return this.path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("AcsScanResult {level='");
        sb.append(this.level);
        sb.append('\'');
        sb.append(", threatInfos=");
        List<AcsThreatInfo> infos = this.threatInfos;
        // A null threat list prints as an empty string instead of "null".
        sb.append(infos != null ? infos.toString() : "");
        sb.append(", path='");
        sb.append(this.path);
        sb.append('\'');
        sb.append(", jsonResult='");
        sb.append(this.jsonResult);
        sb.append('\'');
        sb.append('}');
        return sb.toString();
    }
}
