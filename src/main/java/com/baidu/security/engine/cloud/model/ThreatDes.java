/*
 * Name and description pair for one threat, built by CloudScanClient.parseVirusList from each
 * entry of the server's virus list; both fields stay null until their setters are called.
 */
package com.baidu.security.engine.cloud.model;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class ThreatDes {
    private String name;

    private String description;

    public String getName() {
        return this.name;
    }

    public String getDescription() {
        return this.description;
    }

    @Override
    public String toString() {
        // Both fields are printed inside quotes, and a null field prints as the text null.
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("ThreatDes{");
        stringBuilder.append("name='");
        stringBuilder.append(this.name);
        stringBuilder.append('\'');
        stringBuilder.append(", description='");
        stringBuilder.append(this.description);
        stringBuilder.append('\'');
        stringBuilder.append('}');
        return stringBuilder.toString();
    }

    public void setName(String s) {
        this.name = s;
    }

    public void setDescription(String s) {
        this.description = s;
    }
}
