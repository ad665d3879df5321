/*
 * Serializable result of a cloud scan for one file, filled by CloudScanClient.parseScanResult. It
 * holds the file digest that is used as this result's map key there, an integer level, the decoded
 * response text and the threats matched to the file. The level defaults to 0, which is also what
 * the parser stores when the level text is missing or not a number.
 */
package com.baidu.security.engine.cloud.model;

import com.baidu.security.engine.cloud.scan2.CloudThreatInfo;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class CloudScanResult implements Serializable {
    private String magicMd5;

    private String path;

    private String jsonResult;

    private int level = 0;

    /**
     * Starts as an empty list so the parser can append through getThreatInfos() without setting a
     * list first; setThreatInfos may later replace it with any list, including null.
     */
    private List<CloudThreatInfo> threatInfos = new ArrayList<>();

    public void setMagicMd5(String s) {
        this.magicMd5 = s;
    }

    public void setPath(String s) {
        this.path = s;
    }

    public void setJsonResult(String s) {
        this.jsonResult = s;
    }

    public int getLevel() {
        return this.level;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("CloudScanResult{");
        stringBuilder.append("level=");
        stringBuilder.append(this.level);
        stringBuilder.append('\'');
        stringBuilder.append("magicMd5=");
        stringBuilder.append(this.magicMd5);
        stringBuilder.append('\'');
        stringBuilder.append(", threatInfos=");
        String threatInfosText;
        // Covers a null list from setThreatInfos, which prints as empty text instead of null.
        if (this.threatInfos != null) {
            threatInfosText = this.threatInfos.toString();
        } else {
            threatInfosText = "";
        }
        stringBuilder.append(threatInfosText);
        stringBuilder.append('\'');
        stringBuilder.append(", path='");
        stringBuilder.append(this.path);
        stringBuilder.append('\'');
        stringBuilder.append(", jsonResult='");
        stringBuilder.append(this.jsonResult);
        stringBuilder.append('\'');
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    public String getPath() {
        return this.path;
    }

    public String getJsonResult() {
        return this.jsonResult;
    }

    /**
     * Returns the field itself, so callers that add or remove items change this result's list.
     */
    public List<CloudThreatInfo> getThreatInfos() {
        return this.threatInfos;
    }

    public void setThreatInfos(List<CloudThreatInfo> list) {
        this.threatInfos = list;
    }

    public void setLevel(int i) {
        this.level = i;
    }
}
