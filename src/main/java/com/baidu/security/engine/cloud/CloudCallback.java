/*
 * Receives the lifecycle of a cloud scan: start, end, cancellation, and a finish call that carries
 * the list of CloudScanResult entries.
 */
package com.baidu.security.engine.cloud;

import com.baidu.security.engine.cloud.model.CloudScanResult;
import com.wangsu.muf.plugin.ModuleAnnotation;

import java.util.List;

@ModuleAnnotation("wxgz_safe_main_aar-release")
public abstract interface CloudCallback {

    public abstract void onCloudCancel();

    public abstract void onCloudEnd();

    public abstract void onCloudFinish(List<CloudScanResult> results);

    public abstract void onCloudStart();
}
