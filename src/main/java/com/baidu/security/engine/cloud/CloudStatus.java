/*
 * Controls a cloud scanner. It starts a scan over file paths for a given run id and reports back
 * through a CloudCallback; it can cancel, reset or clear its cache, and look up threat
 * descriptions and virus names, with State naming idle, scanning and not-working modes.
 */
package com.baidu.security.engine.cloud;

import com.baidu.security.engine.cloud.model.ThreatDes;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract interface CloudStatus {

    boolean reset();

    void clearCache();

    void startScan(int scanRunId, List<String> paths, boolean useCache, CloudCallback cb);

    void cancelScan();

    List<ThreatDes> queryThreatInfo(List<String> names, boolean useCache);

    List<String> queryVirusNamesByPath(String path);

    @ModuleAnnotation("wxgz_safe_main_aar-release")
    public static enum State {
        STATE_IDLE, STATE_SCANNING, STATE_NOT_WORKING;
    }
}
