/*
 * Holds the engine and library version names with plain getters and setters, and prints both in
 * toString.
 */
package com.baidu.security.engine.model;

import com.wangsu.muf.plugin.ModuleAnnotation;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public class EngineVersion {
    private String engineVersionName;
    private String libVersionName;

    public String getLibVersionName() {
        return libVersionName;
    }

    public String getEngineVersionName() {
        return engineVersionName;
    }

    @Override
    public String toString() {
        return "AcsEngineModel{engineVName='" + engineVersionName + "', libVName='" + libVersionName + "'}";
    }

    public void setLibVersionName(String libVersionName) {
        this.libVersionName = libVersionName;
    }

    public void setEngineVersionName(String engineVersionName) {
        this.engineVersionName = engineVersionName;
    }
}
